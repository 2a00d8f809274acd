/*
 * Collects parameter sets with addBatch and sends them together in one protocol call. prepare must
 * run first, since execute reuses the declarations it built from one set for every call in the
 * batch.
 */
package CaltaRia;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

/**
 * Parameter sets of one prepared statement sent as one RPC request: a call of sp_executesql for
 * each, separated by 0xFF, all declared as prepare found the first set.
 */
class PreparedBatch
{
    private final TdsProtocol protocol;
    private final ConnectionOptions options;
    private final ParameterFactory parameterFactory;
    private final SqlStatement statement;
    private final ArrayList<ParameterSet> sets = new ArrayList<ParameterSet>();
    private String declarations;

    public PreparedBatch(TdsProtocol protocol, ConnectionOptions options, ParameterFactory parameterFactory, SqlStatement statement)
    {
        this.protocol = protocol;
        this.options = options;
        this.parameterFactory = parameterFactory;
        this.statement = statement;
    }

    public void prepare(ParameterSet params)
    {
        declarations = parameterFactory.declare(params);
    }

    public void addBatch(ParameterSet params)
    {
        // Stores params.copy() rather than the caller's object.
        sets.add(params.copy());
    }

    public BatchResult execute() throws Exception
    {
        ByteArrayOutputStream calls = new ByteArrayOutputStream();
        // sets is not cleared here, so calling execute a second time sends the same calls again.
        for (ParameterSet params : sets)
        {
            // The 0xFF separator is written only between calls, so three sets give two separators;
            // with no sets an empty buffer is sent.
            if (calls.size() > 0)
                calls.write(0xFF);
            parameterFactory.writeCall(calls, statement.getSql(), declarations, params);
        }
        return new BatchResult(protocol.call(calls.toByteArray()), 254);
    }
}
