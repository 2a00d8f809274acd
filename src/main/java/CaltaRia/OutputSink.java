package CaltaRia;

/**
 * Marks a receiver of output.
 */
public interface OutputSink {
}
