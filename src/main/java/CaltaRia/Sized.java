package CaltaRia;

/**
 * Implemented by objects that can report their size.
 */
interface Sized {
  /**
   * An int return limits reported sizes to Integer.MAX_VALUE.
   */
  abstract public int getSize();
}
