/*
 * Wraps catalog names; fromNames builds one row per name in the same order, and an empty array for
 * no names.
 */
package CaltaRia;

/**
 * A catalog (database) name.
 */
class CatalogRow
{
    public final String name;

    CatalogRow(String name)
    {
        this.name = name;
    }

    static CatalogRow[] fromNames(String[] names)
    {
        CatalogRow[] rows = new CatalogRow[names.length];
        for (int i = 0; i < names.length; i++)
            rows[i] = new CatalogRow(names[i]);
        return rows;
    }
}
