/*
 * Scans a parameter list in order for the first name that matches, ignoring case and one leading @
 * on either side.
 */
package CaltaRia;

/**
 * Finds a parameter by name, case-insensitively, with or without its leading @.
 */
final class ParameterLookup
{
    public static Parameter find(ParameterList parameters, String name)
    {
        String wanted = name.startsWith("@") ? name.substring(1) : name;
        for (Parameter p : parameters)
        {
            String pName = p.getName().startsWith("@") ? p.getName().substring(1) : p.getName();
            // "@ID" and "id" match. Null is returned when nothing matches, and a null name throws
            // at startsWith.
            if (pName.equalsIgnoreCase(wanted))
                return p;
        }
        return null;
    }
}
