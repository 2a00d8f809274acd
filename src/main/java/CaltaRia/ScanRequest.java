package CaltaRia;

/**
 * The request a table scan answers, handed to ScannerFactory.createScanner; no file reads a member of it.
 */
class ScanRequest
{
}
