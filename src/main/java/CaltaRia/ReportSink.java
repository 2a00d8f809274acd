/*
 * Output sink that takes coded error, warning and info reports, located reports, and raw bytes
 * flagged as error or not, and can flush.
 */
package CaltaRia;

/**
 * A receiver of reported elements.
 *
 */
public interface ReportSink extends OutputSink {
    public abstract void reportError(int code, String message);

    public abstract void reportLocated(String codeText, int code,
            String message);

    public abstract void reportBytes(byte[] bytes,
            boolean isError);

    public abstract void reportWarning(int code, String message);

    public abstract void reportInfo(int code, String message);

    public abstract void flush();

}
