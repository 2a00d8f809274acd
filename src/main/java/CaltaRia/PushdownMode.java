/*
 * Couples a Level with a batch size; the size is stored without any check.
 */
package CaltaRia;

/**
 * How a condition's values go to the source: not at all, or as IN lists of at most a batch size
 * of rows (below 1, all in one), or ultimately as one equality condition a row.
 */
class PushdownMode
{
    enum Level
    {
        None,
        Batched,
        Ultimate
    }

    private final Level level;
    private final int batchSize;

    public PushdownMode(Level level, int batchSize)
    {
        this.level = level;
        this.batchSize = batchSize;
    }

    public boolean isEnabled()
    {
        // True for Batched and for Ultimate, while isBatched is true only for Batched.
        return level != Level.None;
    }

    public boolean isBatched()
    {
        return level == Level.Batched;
    }

    public int getBatchSize()
    {
        return batchSize;
    }
}
