package CaltaRia;

/**
 * A scanner of one table's rows, as a ScannerFactory makes it; no file calls a member of it.
 */
interface TableScanner
{
}
