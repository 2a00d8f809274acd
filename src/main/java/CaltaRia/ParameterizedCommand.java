/*
 * Runs the shared binding steps of parameterized commands. bind stores the statement, the caller's
 * parameters and the settings in fields, then prepare builds the metadata through createMeta and
 * calls bindParameters, both of which subclasses supply. These fields are state that subclass code
 * reads and may replace, and reset drops only the metadata.
 */
package CaltaRia;

/**
 * A command whose statement has parameters: prepare binds the caller's parameters to the
 * statement's, and leaves them in parameters in the statement's order.
 */
abstract class ParameterizedCommand
{
    /** The prepared statement the command runs */
    protected SynapsePreparedStatement context;
    protected ParameterList parameters;
    protected ConnectionSettings settings;
    protected CommandMetadata metadata;

    /**
     * @return The parameters bound, in the statement's order.
     */
    public ParameterList bind(SynapsePreparedStatement context, ParameterList parameters, ConnectionSettings settings) throws Exception
    {
        this.context = context;
        this.parameters = parameters;
        this.settings = settings;
        prepare();
        // Returns the field rather than the argument, so the caller gets whatever list
        // bindParameters left in parameters.
        return this.parameters;
    }

    protected abstract CommandMetadata createMeta();

    protected void prepare() throws Exception
    {
        // The metadata is built before bindParameters runs, so binding can use it.
        metadata = createMeta();
        bindParameters();
    }

    protected abstract void bindParameters() throws Exception;

    protected void reset()
    {
        metadata = null;
    }

    /**
     * The names of the caller's parameters, in order.
     */
    protected NameList getParameterNames()
    {
        // Reads the current parameters field, so before any bind it throws NullPointerException
        // because the field is still null.
        NameList names = new NameList();
        for (Parameter p : parameters)
            names.add(p.getName());
        return names;
    }
}
