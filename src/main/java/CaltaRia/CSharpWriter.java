package CaltaRia;

/**
 * Writes a script as C#: its keywords as calls on the operation object.
 */
public class CSharpWriter extends JavaWriter
{
}
