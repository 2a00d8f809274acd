/*
 * Declares a splitter that turns a catalog, schema and table name into a string array.
 */
package CaltaRia;

public interface NameSplitter {

    String[] splitIdentifier(String catalog, String schema, String table);
}
