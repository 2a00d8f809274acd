/*
 * getDebugManager always returns null, so callers never get a debug manager.
 */
package CaltaRia;

/**
 * The script debugger hook; no debugger is attached in this engine.
 */
public class ScriptProcessor
{
	public static Object getDebugManager() { return null; }
}
