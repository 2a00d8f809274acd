/*
 * Declares a sink that receives header bytes, body bytes and handle-path entries.
 */
package CaltaRia;

public interface ByteSink {
  void writeHeader(byte[] header);
  void writeBody(byte[] data);
  void writeEntry(int handle, String path);
}
