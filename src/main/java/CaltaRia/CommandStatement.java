/*
 * Built only through of, which lets ParameterFactory rewrite the SQL while collecting parameters
 * into a list. The rewritten SQL goes to a StatementReader, and the list is kept for getParameters
 * and getMetadata.
 */
package CaltaRia;

import java.util.ArrayList;
import java.util.List;

/**
 * A prepared statement's SQL with its ? markers named @P1, @P2 ..., and those markers as
 * parameters whose raw names are their positions.
 */
class CommandStatement extends RawStatement
{
    private final ArrayList<QueryParameter> parameters;

    private CommandStatement(String sql, ArrayList<QueryParameter> parameters)
    {
        super(new StatementReader(sql));
        this.parameters = parameters;
    }

    public static CommandStatement of(String sql)
    {
        ArrayList<QueryParameter> found = new ArrayList<QueryParameter>();
        // found is filled by nameMarkers before the constructor runs, because arguments are
        // evaluated first.
        return new CommandStatement(new ParameterFactory().nameMarkers(sql, found), found);
    }

    public CommandMetadata getMetadata()
    {
        return new CommandMetadata(getSql(), parameters.size());
    }

    /**
     * Returns the stored list itself, so adding to it changes the count that getMetadata reports.
     */
    public List<QueryParameter> getParameters()
    {
        return parameters;
    }
}
