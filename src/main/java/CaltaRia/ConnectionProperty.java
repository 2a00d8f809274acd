package CaltaRia;

/**
 * Connection properties the driver reads that the property table does not list.
 */
enum ConnectionProperty
{
    /** Whether ODBC scalar functions ({fn ...}) are turned into native ones; true when unset */
    AllowScalarFunctions
}
