package CaltaRia;

/**
 * The base of DefaultSdeNode; no file calls a member of it.
 */
public class BaseSdeNode
{
}
