/*
 * Immutable pair of a statement's SQL text and its parameter count, as
 * CommandStatement.getMetadata builds it.
 */
package CaltaRia;

/**
 * What a command's statement declares: its SQL and the number of its parameters.
 */
class CommandMetadata
{
    public final String sql;
    public final int parameterCount;

    public CommandMetadata(String sql, int parameterCount)
    {
        this.sql = sql;
        this.parameterCount = parameterCount;
    }
}
