/*
 * A plain holder whose rowCount stays zero until a caller sets it.
 */
package CaltaRia;

/**
 * What a statement did: the rows it changed.
 */
class ExecutionResult
{
    public int rowCount;
}
