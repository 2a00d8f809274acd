/*
 * Plan nodes expose their children and let one child be swapped for another.
 */
package CaltaRia;

import java.util.List;

/**
 * A node of a query plan, with the nodes under it.
 */
interface Node
{
    void replaceChild(Node oldNode, Node newNode);

    List<Node> getChildren();
}
