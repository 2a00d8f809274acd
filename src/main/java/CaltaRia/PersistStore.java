/*
 * Holds named string values in a Properties table. Storing null removes the name, so get returns
 * null both for names never set and for names cleared.
 */
package CaltaRia;

import java.util.Properties;

/**
 * The OAuth values of a login: the token, client id, and what the server named (_persist_*).
 */
class PersistStore
{
    private final Properties values = new Properties();

    public String get(String name)
    {
        return values.getProperty(name);
    }

    public void put(String name, String value)
    {
        if (value == null)
            values.remove(name);
        else
            values.setProperty(name, value);
    }
}
