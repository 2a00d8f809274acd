/*
 * Driven in steps: setInput while needsInput is true, and deflate to drain output. After
 * requestFlush or finish, deflate runs until isFlushComplete or isFinished, and drainRemaining
 * collects what is left.
 */
package CaltaRia;

/**
 * A deflate engine fed with setInput and drained with deflate.
 */
interface Compressor
{
	int deflate(byte[] buffer, int offset, int length);

	void setInput(byte[] data, int offset, int length);

	boolean needsInput();

	/** The following deflate calls flush all pending output to a byte boundary. */
	void requestFlush();

	boolean isFlushComplete();

	/** No more input follows; the following deflate calls end the stream. */
	void finish();

	boolean isFinished();

	/** Output still held once the stream is finished. */
	int drainRemaining(byte[] buffer, int offset, int length);
}
