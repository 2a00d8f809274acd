package CaltaRia;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Hashtable;

/**
 * The scalar functions the driver evaluates itself, by SQL name, and the catalog of the
 * connection they run for.
 */
class FunctionSelector
{
    private final Hashtable<String, AbstractFunction> functions = new Hashtable<String, AbstractFunction>();
    private final Connection connection;

    public FunctionSelector(Connection connection)
    {
        this.connection = connection;
        AbstractFunction[] list = { new AtanFunction(), new SoundexFunction(), new CurrentTimeFunction(), new DateAddFunction(),
            new Datetime2FromPartsFunction(), new CharLengthFunction(), new OctetLengthFunction(), new XmlExtractFunction(),
            new FileSizeFunction(), new SchemaFunction(this) };
        for (AbstractFunction function : list)
            functions.put(function.getName(), function);
    }

    /** The function of that name, in any letter case, or null */
    public AbstractFunction getFunction(String name)
    {
        return name == null ? null : functions.get(name.toUpperCase());
    }

    /** The table of that name as the server's INFORMATION_SCHEMA describes it, or null */
    public TableInfo findTable(String name) throws Exception
    {
        PreparedStatement statement = connection.prepareStatement("SELECT TABLE_NAME, TABLE_SCHEMA FROM INFORMATION_SCHEMA.TABLES WHERE UPPER(TABLE_NAME) = UPPER(?)");
        try
        {
            statement.setString(1, name);
            ResultSet rows = statement.executeQuery();
            if (!rows.next())
                return null;
            TableInfo table = new TableInfo();
            table.name = rows.getString(1);
            table.schema = rows.getString(2);
            return table;
        }
        finally
        {
            statement.close();
        }
    }
}
