package CaltaRia;

/**
 * Visits the nodes of a parsed statement.
 */
interface Visitor
{
    /**
     * @return whether to go on to the node's children
     */
    boolean visit(Object node) throws Exception;
}
