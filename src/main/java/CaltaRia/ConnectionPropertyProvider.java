/*
 * Supplies the whole connection property table as one flat string array, which callers read in
 * strides of fifteen entries per property.
 */
package CaltaRia;

/**
 * A source of the connection property table: one flat array, 15 strings a property (0 name,
 * 1 display name, 2 type, 3 default, 4 allowed values, 5 description, 6 required, 7 category,
 * 8 documented, 9 SENSITIVE or PASSWORD, 10 order, 11 group, 12 condition, 13 OAuth-saved,
 * 14 editor hint).
 */
interface ConnectionPropertyProvider
{
    String[] getProperties();
}
