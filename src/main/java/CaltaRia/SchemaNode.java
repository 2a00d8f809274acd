package CaltaRia;

/**
 * A node of a schema tree: a source of data, or a condition on it.
 */
interface SchemaNode
{
}
