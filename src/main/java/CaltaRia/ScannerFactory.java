/*
 * Creates a table scanner from a scan request, a table and scan options.
 */
package CaltaRia;

public interface ScannerFactory {

    TableScanner createScanner(ScanRequest packet, TableRef table, ScanOptions options) throws Exception;
}
