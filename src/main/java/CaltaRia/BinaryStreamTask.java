package CaltaRia;

/**
 * Task that converts binary data and writes the result to the parent's output.
 */
final class BinaryStreamTask extends AbstractWrapper {

    /**
     * a {@link BinaryData} of the input Binary data.
     */
    private final BinaryData input;

    /**
     * @param parent {@link StreamContext} instance for streaming execution.
     * @param working {@link BinaryData} instance of binary stream
     */
    public BinaryStreamTask(final StreamContext parent, final BinaryData working) {
        super(parent);
        input = working;
    }

    @Override
    public void run() throws RuntimeException {
        // The empty array is always replaced or an exception is thrown, so the write below runs
        // only after a successful conversion.
        byte[] b = new byte[0];
        try {
            b = BinaryConverter.convert(parent.getSource(), input, false, parent.getEncoding(), parent.getOptions());
        } catch (Exception e) {
            // The checked failure is rethrown unchecked, with a formatted message and the original
            // cause kept.
            throw new RuntimeException(ExceptionFormatter.format(e), e);
        }
        // The whole converted array is written; an empty result writes zero bytes.
        parent.getOutput().write(b, 0, b.length);
    }

    /**
     * @return the length of the input data
     */
    @Override
	public long getLength() {
        // This is the length of the input, not of the converted output.
        return input.length();
    }

}
