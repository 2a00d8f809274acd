/*
 * Adds no members of its own and inherits all behaviour from BaseSdeNode.
 */
package CaltaRia;

public class DefaultSdeNode extends BaseSdeNode {

}
