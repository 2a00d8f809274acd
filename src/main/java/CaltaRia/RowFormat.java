package CaltaRia;

/**
 * Root of the row formats; it holds nothing itself.
 */
class RowFormat {
}
