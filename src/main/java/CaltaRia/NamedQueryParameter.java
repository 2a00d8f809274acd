/*
 * Keeps the written form of the placeholder beside the name given to QueryParameter, whose other
 * two arguments are always true and null.
 */
package CaltaRia;

/**
 * A placeholder as the statement writes it: its raw name is its own name, or its position ("1",
 * "2" ...) when it has none, as a ? marker.
 */
class NamedQueryParameter extends QueryParameter
{
    private final String rawName;

    public NamedQueryParameter(String name, String rawName)
    {
        super(name, true, null);
        this.rawName = rawName;
    }

    public String getRawName()
    {
        return rawName;
    }
}
