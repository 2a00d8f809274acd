package CaltaRia;

/**
 * Which view nodes a BaseVisitor hands to its hook.
 */
enum Mode
{
    /** The AS clauses */
    ConcatFlatten
}
