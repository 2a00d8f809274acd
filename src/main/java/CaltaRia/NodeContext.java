package CaltaRia;

/**
 * The context a plan node runs in.
 */
class NodeContext
{
}
