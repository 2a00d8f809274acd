/*
 * Builds a session rooted at the current directory, turns each argument after the first into an
 * input entry, sends output to standard output and runs the script named first. The constructor
 * points the settings service and the data folder at the installation path before any script runs.
 */
package CaltaRia;

import java.io.PrintStream;
import java.util.Hashtable;

/**
 * The script runner start: runs one script file and writes its output to standard output.
 * Arguments: the script file, then input values as name=value.
 */
public class ScriptRunner extends ScriptSession
{
	public ScriptRunner(String installPath) throws ExecException
	{
		super(installPath, null);
		// the _settings item keeps its values in settings.properties of the installation
		Session.defaultLocale = SettingsService.class.getName();
		SettingsService.folder = installPath;
		((DefaultProcessContext) engine).getRequestInfo().config.dataFolder = installPath;
	}

	public static void main(String[] args) throws Exception
	{
		if (args.length < 1) {
			System.err.println("usage: ScriptRunner script-file [name=value ...]");
			System.exit(2);
		}
		ScriptRunner runner = new ScriptRunner(".");
		Hashtable input = new Hashtable();
		for (int i = 1; i < args.length; i++) {
			int eq = args[i].indexOf('=');
			// An argument without '=' gets an empty value, "a=b=c" gives a the value "b=c", and a
			// repeated name keeps its last value.
			input.put(eq < 0 ? args[i] : args[i].substring(0, eq), eq < 0 ? "" : args[i].substring(eq + 1));
		}
		runner.applyInputMap(input);
		PrintStream out = System.out;
		runner.setOutputStream(out);
		runner.runScript(args[0]);
		// Flushed because the script's output may still sit in the stream's buffer when main
		// returns.
		out.flush();
	}
}
