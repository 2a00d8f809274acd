package CaltaRia;

/**
 * The options of a table scan, handed to ScannerFactory.createScanner; no file reads a member of it.
 */
class ScanOptions
{
}
