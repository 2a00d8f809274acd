/*
 * Gives "." when no Trace is current, and otherwise the real path that the Trace maps "~" to.
 */
package CaltaRia;

/**
 * The application folder of the host ("." outside a web request).
 */
public class ApplicationInfo
{
	public static String getAppPath()
	{
		Trace trace = ContextHolder.current();
		return trace == null ? "." : trace.getRealPath("~");
	}
}
