/*
 * Stores connection settings keyed by lower-case name, so lookups ignore case, and answers from
 * three layers: values set on this instance, process-wide switches shared by all instances through
 * a static table, and registry defaults. set is the single way values enter, and
 * applyConnectionString calls it for each pair.
 */
package CaltaRia;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * The settings of one connection, read from a connection string of Name=Value pairs separated by
 * semicolons (a value in double quotes may hold semicolons). Names are those of the property table in any case; a value is checked against the
 * table's type, and an unset property has the table's default. Names the table does not hold are
 * kept as given.
 */
class ConnectionConfig implements ClientConfig
{
    /**
     * Process-wide switches: once a connection string sets one, it holds for every connection
     * opened after.
     */
    private static final String[] PROCESS_SWITCHES = new String[] { "UseFIPSCompliantAPI" };
    /**
     * Static and never cleared here, so a switch set by one connection string is seen by every
     * later instance that does not set it itself.
     */
    private static final Hashtable<String, String> processValues = new Hashtable<String, String>();

    /** Values by lower-case name */
    private final Hashtable<String, String> values = new Hashtable<String, String>();
    /** Names as the table spells them, by lower-case name */
    private final Hashtable<String, String> names = new Hashtable<String, String>();

    public void applyConnectionString(String connectionString)
    {
        // Split as NameValuePair splits: a value in double quotes may hold ';'.
        for (Object pair : NameValuePair.parse(connectionString, ';'))
        {
            String name = ((NameValuePair) pair).getName();
            // Pairs with an empty name, as in ";;" or "=x", are skipped.
            if (name.length() > 0)
                set(name, ((NameValuePair) pair).getValue());
        }
    }

    public void set(String name, String value)
    {
        Setting setting = SettingsRegistry.find(name);
        if (setting != null)
        {
            // Runs before anything is stored, so a value the check rejects by throwing leaves this
            // config unchanged; the registry's spelling then replaces the one given.
            setting.check(value);
            name = setting.name;
        }
        // Hashtable does not accept null, so a null value throws NullPointerException here.
        values.put(name.toLowerCase(), value);
        names.put(name.toLowerCase(), name);
        for (String processSwitch : PROCESS_SWITCHES)
        {
            if (processSwitch.equalsIgnoreCase(name))
                processValues.put(name.toLowerCase(), value);
        }
    }

    /**
     * Whether the property was set here or process-wide.
     */
    public boolean isSet(String name)
    {
        return values.containsKey(name.toLowerCase()) || processValues.containsKey(name.toLowerCase());
    }

    /**
     * The value set here, else the process-wide one, else the table's default, else null.
     */
    public String get(String name)
    {
        String key = name.toLowerCase();
        // Example: with UseFIPSCompliantAPI set only by an earlier connection, this instance
        // returns that process value; when neither layer has it, the registry default is returned.
        if (values.containsKey(key))
            return values.get(key);
        if (processValues.containsKey(key))
            return processValues.get(key);
        Setting setting = SettingsRegistry.find(name);
        return setting == null ? null : setting.defaultValue;
    }

    public int getInt(String name)
    {
        String value = get(name);
        // Null or empty gives 0; other text is trimmed and parsed, and non-numeric text throws
        // NumberFormatException.
        return value == null || value.length() == 0 ? 0 : Integer.parseInt(value.trim());
    }

    public boolean getBoolean(String name)
    {
        // Only "true" in any case counts; null or "1" gives false.
        return "true".equalsIgnoreCase(get(name));
    }

    /**
     * The properties set, as a connection string for a log, with the values of the password and
     * secret properties of DriverInfo masked.
     */
    public String toLogString()
    {
        StringBuilder sb = new StringBuilder();
        // Lists only values set on this instance, in Hashtable order, so process values and
        // defaults are left out and the order may differ from the connection string;
        // "Password=abc" comes out as "Password=********;" when Password is on a masked list.
        for (Enumeration<String> e = names.elements(); e.hasMoreElements();)
        {
            String name = e.nextElement();
            String value = values.get(name.toLowerCase());
            if (isMasked(name, DriverInfo.getPasswordProperties()) || isMasked(name, DriverInfo.getSecretProperties()))
                value = "********";
            sb.append(name).append('=').append(value).append(';');
        }
        return sb.toString();
    }

    private static boolean isMasked(String name, String[] maskedNames)
    {
        for (String maskedName : maskedNames)
        {
            if (maskedName.equalsIgnoreCase(name))
                return true;
        }
        return false;
    }
}
