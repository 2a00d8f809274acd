package CaltaRia;

/**
 * Kinds of row objects a FeedTable's RowModel hands out.
 */
class RowTypes {
    /** A row drawn with a grey background and never as selected. */
    interface HighlightedRow {
    }
}
