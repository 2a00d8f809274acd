/*
 * Turns a message looked up through Messages into a FeedException, filling in numbered
 * placeholders.
 */
package CaltaRia;

/**
 * Builds the errors of query checks.
 */
final class QueryErrors
{
    /**
     * @param format a message in which {0}, {1} ... stand for the arguments
     */
    public static FeedException create(String source, String format, Object[] args)
    {
        String message = Messages.get(format);
        for (int i = 0; i < args.length; i++)
            message = message.replace("{" + i + "}", String.valueOf(args[i]));
        return new FeedException(source, message);
    }
}
