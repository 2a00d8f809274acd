/*
 * TABLE is the only constant, and the default kind of MetadataFilter.
 */
package CaltaRia;

/**
 * What a metadata filter applies to.
 */
enum MetadataKind
{
    TABLE
}
