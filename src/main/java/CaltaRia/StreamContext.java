/*
 * Bundles the inputs of one streaming conversion with a single in-memory output that every
 * sub-task appends to, so their output collects in the order of the calls.
 */
package CaltaRia;

import java.io.ByteArrayOutputStream;

/**
 * What the sub-tasks of a streaming write share: the source they read from, the text encoding and
 * options of the conversion, and the output they append to.
 */
class StreamContext
{
	private final Object source;
	private final String encoding;
	private final Object options;
	/**
	 * Created once per context and never replaced; getOutput returns this same buffer every time.
	 */
	private final ByteArrayOutputStream output = new ByteArrayOutputStream();

	public StreamContext(Object source, String encoding, Object options)
	{
		this.source = source;
		this.encoding = encoding;
		this.options = options;
	}

	public Object getSource()
	{
		return source;
	}

	public String getEncoding()
	{
		return encoding;
	}

	public Object getOptions()
	{
		return options;
	}

	public ByteArrayOutputStream getOutput()
	{
		return output;
	}
}
