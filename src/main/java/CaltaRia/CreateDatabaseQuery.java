/*
 * Parses a CREATE DATABASE statement from an SqlParser token stream into an IF NOT EXISTS flag,
 * the database name and an ordered list of key/value options. parse takes the tokens in statement
 * order and fails through the parser's expect when a required keyword is missing.
 */
package CaltaRia;

import java.util.ArrayList;
import java.util.List;

/**
 * Parsed form of CREATE DATABASE [IF NOT EXISTS] name [option = 'value' [, ...]].
 */
class CreateDatabaseQuery
{
    private boolean ifNotExists;
    private String databaseName;
    private final List<KeyValue> options = new ArrayList<KeyValue>();

    static CreateDatabaseQuery parse(SqlParser parser) throws Exception
    {
        CreateDatabaseQuery query = new CreateDatabaseQuery();
        parser.expect("CREATE");
        parser.expect("DATABASE");
        if (parser.peek().is("IF"))
        {
            parser.next();
            parser.expect("NOT");
            parser.expect("EXISTS");
            query.ifNotExists = true;
        }
        query.databaseName = parser.nextName().text;
        // Options are read for as long as the next token is a name, and the comma between them is
        // optional, so key = 'a' other = 'b' gives two options.
        while (parser.peek().isName())
        {
            KeyValue option = new KeyValue();
            option.key = parser.next().text;
            parser.expect("=");
            option.value = parser.next().text;
            query.options.add(option);
            if (parser.peek().is(","))
                parser.next();
        }
        return query;
    }

    public boolean ifNotExists()
    {
        return ifNotExists;
    }

    public String getDatabaseName()
    {
        return databaseName;
    }

    public int getOptionCount()
    {
        return options.size();
    }

    public KeyValue getOption(int index)
    {
        return options.get(index);
    }
}
