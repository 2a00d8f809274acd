/*
 * Builds a CREATE DATABASE statement from the writer's statement, and returns an empty string
 * unless that statement is a CreateDatabaseQuery. Options follow the database name as
 * comma-separated key = 'value' pairs. A DBURL value, matched case-insensitively, is first
 * resolved against the context.
 */
package CaltaRia;

final class CreateDatabaseStatement extends SqlStatementWriter
{

    public String toSql()
    {
        CreateDatabaseQuery query;
        if((statement instanceof CreateDatabaseQuery))
            query = (CreateDatabaseQuery)statement;
        else
            return "";
        StringBuilder sb = new StringBuilder();
        sb.append("CREATE DATABASE ");
        if(query.ifNotExists())
            sb.append("IF NOT EXISTS ");
        sb.append(query.getDatabaseName());
        StringBuilder options = new StringBuilder();
        for(int i = 0; i < query.getOptionCount(); i++)
        {
            if(options.length() > 0)
                options.append(", ");
            KeyValue pair = query.getOption(i);
            options.append(pair.key).append(" = '");
            if(Platform.equalsIgnoreCase("DBURL", pair.key))
                options.append(Platform.resolveUrl((String)pair.value, context));
            else
                options.append(pair.value);
            options.append("'");
        }

        // The space is added even when there are no options, so the result then ends in a trailing
        // space.
        sb.append(" ").append(options.toString());
        return sb.toString();
    }
}
