package CaltaRia;

/**
 * Quoting of SQL names and values.
 */
final class StringUtils
{
    /**
     * The text between the two quotes, each closing quote in it doubled: a]b with brackets gives
     * [a]]b]. Null stays null.
     */
    public static String wrap(String s, String lq, String rq)
    {
        return s == null ? null : lq + s.replace(rq, rq + rq) + rq;
    }

    /**
     * Appends the value as a SQL string literal, its single quotes doubled.
     */
    public static void appendValue(StringBuilder sql, String value)
    {
        sql.append('\'').append(value.replace("'", "''")).append('\'');
    }
}
