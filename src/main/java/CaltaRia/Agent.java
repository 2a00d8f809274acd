/*
 * Writes log lines to a PrintStream, dropping any message above the level fixed when it is built.
 */
package CaltaRia;

import java.io.PrintStream;

/**
 * The log of a data job: messages up to its level, their {0}, {1} ... filled in.
 */
class Agent
{
    private final PrintStream out;
    private final int level;

    public Agent(PrintStream out, int level)
    {
        this.out = out;
        this.level = level;
    }

    /**
     * @param header A prefix such as "[ |Q-Id]\t[{1}|{2}]", filled with the same arguments
     */
    public void log(int level, String header, String message, String[] args, String source, String target)
    {
        // Example: at level 5, as JdbcExample builds it, levels up to 5 print and level 6 is
        // dropped. Header and message are formatted with the same args and joined with no
        // separator.
        if (level <= this.level)
            out.println(ErrorFactory.format(header, args) + ErrorFactory.format(message, args));
    }
}
