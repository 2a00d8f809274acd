package CaltaRia;

/**
 * An entry a plan node holds at an index.
 */
class NodeEntry
{
}
