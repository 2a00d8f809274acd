package CaltaRia;

/**
 * A keyword that takes child keywords and hands them rows.
 */
public interface Connectable
{
}
