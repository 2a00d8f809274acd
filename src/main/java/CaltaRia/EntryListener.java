/*
 * Callback interface reporting entries by kind and path, and offset-length ranges.
 */
package CaltaRia;

public interface EntryListener {
  void onEntry(int kind, String path);
  void onRange(long offset, int length);
}
