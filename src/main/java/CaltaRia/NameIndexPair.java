/*
 * Holds a name and an integer index in final fields that are set once.
 */
package CaltaRia;

final class NameIndexPair
{

    public NameIndexPair(String name, int index)
    {
        this.name = name;
        this.index = index;
    }

    public final String name;
    public final int index;
}
