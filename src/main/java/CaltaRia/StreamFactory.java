/*
 * Builds a LogRequestCallback around a new ItemNode as the default record.
 */
package CaltaRia;

/**
 * Makes the records of the engine.
 */
final class StreamFactory
{
    /** An empty record */
    public static InvokeParams createDefault()
    {
        return new LogRequestCallback(new ItemNode());
    }
}
