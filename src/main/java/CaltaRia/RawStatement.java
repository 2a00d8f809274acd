/*
 * Stores the rest of the SQL text, from the parser's current position and trimmed, as an unparsed
 * statement. It then consumes every remaining token, so parsing ends after it.
 */
package CaltaRia;

public class RawStatement extends SqlStatement {

    private String remainder;

    public RawStatement(StatementReader reader) {
        super(reader);
    }

    public RawStatement(SqlParser parser, StatementReader reader) throws Exception {
        super(reader);
        // Taken before the loop below moves the parser to the end; e.g. "SET x = 1 " at position 4
        // gives "x = 1".
        remainder = parser.getSql().substring(parser.getPosition()).trim();
        while (!parser.isAtEnd()) {
            parser.next();
        }
    }

    @Override
    public void writeTo(StatementWriter writer) throws Exception {

    }

    @Override
    public Object clone() {
        // Built with a null reader; copyFrom then fills the inherited state and remainder.
        RawStatement statement = new RawStatement(null);
        statement.copyFrom(this);
        return statement;
    }

    @Override
    protected void copyFrom(SqlStatement other) {
        super.copyFrom(other);
        remainder = ((RawStatement) other).remainder;
    }

    public String getRemainder() {
        return remainder;
    }

    public void setRemainder(String value) {
        remainder = value;
    }
}
