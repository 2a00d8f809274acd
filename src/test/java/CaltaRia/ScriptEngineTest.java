/*
 * Checks the engine pieces used around ScriptRunner: log lines written to System.err by the runner
 * and by a session log listener, the instance id fetched from a URL taken from a system property,
 * name lookup by ImportResolver, and a PendingCall that keeps one prepared callback. Every test
 * puts back any global state it changes, such as System.err, system properties and static fields.
 */
package CaltaRia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Vector;

import org.junit.jupiter.api.Test;

/**
 * The engine parts beside the runner: logging, the instance id, imports and pending calls.
 */
public class ScriptEngineTest
{
	/**
	 * Swaps System.err for a buffer and restores it in finally, even if the action throws, so
	 * later tests still write to the real stream.
	 */
	String stderrOf(Runnable run)
	{
		PrintStream err = System.err;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setErr(new PrintStream(out, true));
		try {
			run.run();
		} finally {
			System.setErr(err);
		}
		return out.toString();
	}

	@Test
	void sessionLogAndItsListener() throws Exception
	{
		ScriptRunner runner = new ScriptRunner(".");
		String log = stderrOf(() -> {
			runner.logMessage("test", "info", "hello");
			runner.logError("a.rsb", new Exception("broken"));
			LogSession session = new LogSession();
			// The listener writes through a LogContext wrapped around the "log.service" sink of
			// the runner's session.
			SessionLogListener listener = new SessionLogListener(new LogContext((LogSink) ((ScriptOperations) runner.getEngine()).getSession().getService("log.service")));
			listener.setSession(session);
			// An entry with details is written as "error", the message and the details.
			listener.onLogEntry("src", "entry one", "m", 1, "t", "details", 0L, "s", "c", "op", true, "");
			session.muted = true;
			// Nothing of this entry appears in the expected log, which was written after the
			// session was muted.
			listener.onLogEntry("src", "entry two", "m", 2, "t", "", 0L, "s", "c", "op", false, "");
		});
		// Carriage returns are removed so the comparison holds for either line ending.
		assertEquals("info test: hello\nerror a.rsb: broken\nerror entry one details\n", log.replace("\r", ""));
	}

	@Test
	void instanceIdIsReadFromTheAddressTheSettingGives() throws Exception
	{
		com.sun.net.httpserver.HttpServer server = com.sun.net.httpserver.HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/id", exchange -> {
			byte[] body = "i-0123\n".getBytes("UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		// The property points the lookup at the local server instead of its default address.
		System.setProperty("rsb.instance_id_url", "http://127.0.0.1:" + server.getAddress().getPort() + "/id");
		try {
			// The id is cached in a static field, so it is cleared first to force a fetch. The
			// trailing newline of the body must be trimmed to give "i-0123".
			ScriptSession.instanceId = null;
			assertEquals("i-0123", ScriptSession.fetchEc2InstanceId());
		} finally {
			System.clearProperty("rsb.instance_id_url");
			server.stop(0);
		}
	}

	@Test
	void importResolverLooksInImportsThenLibrariesThenItsParent() throws Exception
	{
		Library lib = new Library() {
			public Library findLibrary(String ref) { return "lib".equals(ref) ? this : null; }
			public ResolvedItem findItem(String name, int dynamic) { return name.startsWith("p.") || name.equals("plain") ? new ResolvedItem(name, "lib") : null; }
		};
		Resolver root = new Resolver() {
			public void addImport(String ref, String prefix, String id) { }
			public ResolvedItem resolve(String name, int dynamic) { return new ResolvedItem(name, "root"); }
		};
		ImportResolver resolver = new ImportResolver(root, lib);
		// Maps the name prefix "ns" to the prefix "p" of library "lib". So "ns.item" is looked up
		// in lib as "p.item", a name with no import is tried in the library directly, and anything
		// still unknown goes to the root resolver.
		resolver.addImport("lib", "p", "ns");
		assertEquals("p.item", resolver.resolve("ns.item", 0).name);
		assertEquals("lib", resolver.resolve("plain", 0).value);
		assertEquals("root", resolver.resolve("other.item", 0).value);
	}

	@Test
	void pendingCallRunsOnceAndIsThenEmpty()
	{
		Vector calls = new Vector();
		PendingCall call = new PendingCall(new CallTarget() {
			public void onCode(int code) { calls.add("code " + code); }
			public void onText(String a, String b, boolean f, long v, String c) { calls.add(a + b + f + v + c); }
			public void onBytes(int code, long v, byte[] b) { calls.add("bytes " + b.length); }
			public void onCodeOnly(int code) { calls.add("only " + code); }
		}, new Object());
		call.prepareCode(1);
		// Preparing the text call replaces the code call prepared before it, so only the text
		// callback is recorded.
		call.prepareText("a", "b", true, 2L, "c");
		call.invoke();
		// The second invoke does nothing, because the first one emptied the call.
		call.invoke();
		assertTrue(call.isEmpty());
		assertEquals("[abtrue2c]", calls.toString());
	}
}
