/*
 * Reads a flat array of property descriptions in groups of 14 strings and turns each group into a
 * DriverPropertyInfo whose value the given config may override.
 */
package CaltaRia;

import java.sql.DriverPropertyInfo;

/**
 * The connection properties a driver describes, 14 strings a property (0 display name,
 * 1 description, 2 type, 3 allowed values, 4 default, 5 category, 6 required, 9 SENSITIVE or
 * PASSWORD, 10 name, 11 order, 12 group, 13 condition).
 */
class ConnectionPropertyList
{
    private final String[] fields;

    public ConnectionPropertyList(String[] fields)
    {
        this.fields = fields;
    }

    /**
     * One DriverPropertyInfo a property, in list order, with the value the config sets, else the
     * list's default.
     */
    public DriverPropertyInfo[] toPropertyInfo(ConnectionConfig config)
    {
        // Integer division drops a trailing group shorter than 14 strings.
        DriverPropertyInfo[] infos = new DriverPropertyInfo[fields.length / 14];
        for (int i = 0; i < infos.length; i++)
        {
            // Example: property 2 starts at 28, so its name is fields[38], its default fields[32]
            // and its description fields[29].
            int at = i * 14;
            String name = fields[at + 10];
            // isSet also counts process-wide values, which get then returns.
            DriverPropertyInfo info = new DriverPropertyInfo(name, config.isSet(name) ? config.get(name) : fields[at + 4]);
            info.description = fields[at + 1];
            // Only the exact text "true" marks a property required.
            info.required = "true".equals(fields[at + 6]);
            if (fields[at + 3].length() > 0)
                info.choices = fields[at + 3].split(",");
            infos[i] = info;
        }
        return infos;
    }
}
