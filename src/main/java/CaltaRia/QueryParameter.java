/*
 * Describes one parameter occurrence in a statement: its name, whether it is a placeholder, and
 * the literal written in its place, all stored as given.
 */
package CaltaRia;

/**
 * A parameter found in a statement: a placeholder, bound to a caller's parameter by its name, or a
 * literal written in its place.
 */
class QueryParameter
{
    private final String name;
    private final boolean placeholder;
    private final Literal literal;

    public QueryParameter(String name, boolean placeholder, Literal literal)
    {
        this.name = name;
        this.placeholder = placeholder;
        this.literal = literal;
    }

    public String getName()
    {
        return name;
    }

    public boolean isPlaceholder()
    {
        return placeholder;
    }

    public Literal getLiteral()
    {
        return literal;
    }

    /**
     * A value written in the statement where a parameter stands.
     */
    static final class Literal
    {
        /**
         * The ValueHolder written where a parameter stands; Literal is a nested static class, so
         * it needs no enclosing parameter.
         */
        private final ValueHolder value;

        public Literal(ValueHolder value)
        {
            this.value = value;
        }

        public ValueHolder getValue()
        {
            return value;
        }
    }
}
