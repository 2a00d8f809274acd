/*
 * A token carries its kind, its text and its position; parsers match keywords and symbols with is
 * and identifiers with isName.
 */
package CaltaRia;

/**
 * One token of SQL text: a word, a quoted name, a string or number, a symbol, or the end.
 */
class SqlToken
{
    static final int WORD = 0, NAME = 1, STRING = 2, NSTRING = 3, NUMBER = 4, SYMBOL = 5, END = 6;

    /**
     * Shared tokens for comparison; equals ignores position, so a token read at any place in the
     * text equals them.
     */
    static final SqlToken TOKEN_OPEN = new SqlToken(SYMBOL, "(", -1);
    static final SqlToken TOKEN_CLOSE = new SqlToken(SYMBOL, ")", -1);
    static final SqlToken DOT = new SqlToken(SYMBOL, ".", -1);

    final int kind;
    /** The text without its quotes */
    final String text;
    final int position;

    SqlToken(int kind, String text, int position)
    {
        this.kind = kind;
        this.text = text;
        this.position = position;
    }

    /**
     * Whether this is the given keyword or symbol, in any case. Quoted names and strings never
     * are.
     */
    public boolean is(String value)
    {
        // A NAME token with text select does not match is("SELECT"), though a WORD token Select
        // does.
        return (kind == WORD || kind == SYMBOL) && text.equalsIgnoreCase(value);
    }

    public boolean isEnd()
    {
        return kind == END;
    }

    /** A word or a quoted name */
    public boolean isName()
    {
        return kind == WORD || kind == NAME;
    }

    @Override
    public boolean equals(Object other)
    {
        // Unlike is, equality needs the same kind and the exact case; hashCode uses the text
        // alone, which keeps it consistent with equals.
        return other instanceof SqlToken && ((SqlToken) other).kind == kind && ((SqlToken) other).text.equals(text);
    }

    @Override
    public int hashCode()
    {
        return text.hashCode();
    }

    @Override
    public String toString()
    {
        return text;
    }
}
