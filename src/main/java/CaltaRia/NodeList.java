package CaltaRia;

import java.util.ArrayList;

/**
 * A list of syntax-tree nodes.
 */
class NodeList<E> extends ArrayList<E>
{
}
