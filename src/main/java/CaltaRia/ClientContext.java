/*
 * Carries the options of a query, together with a list of nullable tables that starts empty.
 */
package CaltaRia;

import java.util.ArrayList;
import java.util.List;

/**
 * What the client's query allows: the tables whose columns may be NULL when a condition goes to
 * the source, and its options.
 */
class ClientContext
{
    private final List<DerivedTable> nullableTables = new ArrayList<DerivedTable>();
    private final QueryOptions options;

    public ClientContext(QueryOptions options)
    {
        this.options = options;
    }

    public List<DerivedTable> getNullableTables()
    {
        // Returns the live list, so tables added by one caller are seen by every holder of this
        // context.
        return nullableTables;
    }

    public QueryOptions getOptions()
    {
        return options;
    }
}
