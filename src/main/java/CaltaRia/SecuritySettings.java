/*
 * Holds one static, process-wide flag that is false until setUnmanaged or a direct write changes
 * it.
 */
package CaltaRia;

/**
 * Whether the engine uses its own crypto code (unmanaged) or the platform's security API.
 */
public class SecuritySettings
{
	public static boolean unmanaged = false;

	public static void setUnmanaged(boolean value) { unmanaged = value; }
}
