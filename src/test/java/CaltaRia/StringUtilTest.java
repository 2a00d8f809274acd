/*
 * Exercises StringUtil and the database operation through scripts run by ScriptRunnerTest in a
 * per-test temporary folder. The database tests need a local PostgreSQL: `database()` resets a
 * scripts table holding one script named hello, or skips the test. `Jndi` serves that database as
 * jdbc/APP_DB once INITIAL_CONTEXT_FACTORY names it, and each test clears the property again in
 * `finally` so later tests do not see it. Other tests check query strings, item references,
 * escaping, request facts, file info items, text-file reading, the Content-Type header and the
 * debug log.
 */
package CaltaRia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.spi.InitialContextFactory;
import javax.sql.DataSource;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class StringUtilTest
{
	@TempDir
	Path dir;

	/**
	 * Input is given as name, value pairs, turned into a map by ScriptRunnerTest.map; the runner
	 * shares this test's temporary folder so scripts can find files written there.
	 */
	String run(String script, String... input) throws Exception
	{
		ScriptRunnerTest runner = new ScriptRunnerTest();
		runner.dir = dir;
		return runner.run(script, ScriptRunnerTest.map(input));
	}

	/** java:/comp/env holding jdbc/APP_DB, a data source of the local database. */
	public static class Jndi implements InitialContextFactory
	{
		/**
		 * JNDI creates the factory from its class name, so the URL is passed in through this
		 * static field, set by each test before the script runs.
		 */
		static String url;

		/**
		 * Both objects are dynamic proxies. The DataSource answers `getConnection` with a new
		 * connection to `url` and returns null for any other method. The Context answers `lookup`
		 * of "java:/comp/env" with itself and "jdbc/APP_DB" with the data source, so a two-step
		 * lookup works; other names and methods give null. The one-element array lets the lambda
		 * return the proxy it belongs to.
		 */
		public Context getInitialContext(Hashtable<?, ?> environment)
		{
			DataSource ds = (DataSource) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { DataSource.class },
				(p, m, a) -> m.getName().equals("getConnection") ? DriverManager.getConnection(url) : null);
			Context[] env = new Context[1];
			env[0] = (Context) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { Context.class },
				(p, m, a) -> m.getName().equals("lookup") ? ("jdbc/APP_DB".equals(a[0]) ? ds : "java:/comp/env".equals(a[0]) ? env[0] : null) : null);
			return env[0];
		}
	}

	/**
	 * Deleting all rows before inserting means the table always holds exactly the one script,
	 * which the query tests print.
	 */
	static String database() throws Exception
	{
		String url = LocalDatabase.url();
		assumeTrue(url != null, "PostgreSQL is not installed");
		try (Connection conn = DriverManager.getConnection(url)) {
			conn.createStatement().execute(DatabaseOperation.SCRIPTS_TABLE);
			conn.createStatement().execute("DELETE FROM rsb_scripts");
			conn.createStatement().execute("INSERT INTO rsb_scripts VALUES ('hello', 'Hello [name] from the database;')");
		}
		return url;
	}

	@Test
	void databaseScriptsAndQueriesOnAppDbFromJndi() throws Exception
	{
		Jndi.url = database();
		System.setProperty(Context.INITIAL_CONTEXT_FACTORY, Jndi.class.getName());
		try {
			assertEquals("Hello Ada from the database;", run("<rsb:call op=\"database://hello\"/>", "name", "Ada"));
			assertEquals("hello:Hello [name] from the database;|", run("<rsb:call op=\"CaltaRia.DatabaseOperation\">[path]:[data]|</rsb:call>",
				"query", "SELECT path, data FROM rsb_scripts"));
		} finally {
			System.clearProperty(Context.INITIAL_CONTEXT_FACTORY);
		}
	}

	@Test
	void databaseScriptWithAQueryStringAndAFailedQueryLeavesNoConnection() throws Exception
	{
		Jndi.url = database();
		System.setProperty(Context.INITIAL_CONTEXT_FACTORY, Jndi.class.getName());
		try {
			// The query string of the op supplies the name input in place of a run input.
			assertEquals("Hello Zed from the database;", run("<rsb:call op=\"database://hello?name=Zed\"/>"));
		} finally {
			System.clearProperty(Context.INITIAL_CONTEXT_FACTORY);
		}
		// ApplicationName=failed tags the connection of the failing query, and the catch with code
		// * swallows its error. The loop then counts connections with that tag in
		// pg_stat_activity, checking up to 100 times with a 50 ms sleep after each miss, about
		// five seconds, because a closed connection may still be listed briefly.
		run("<rsb:call op=\"CaltaRia.DatabaseOperation\"><rsb:catch code=\"*\"/></rsb:call>", "url", Jndi.url + "&ApplicationName=failed", "query", "SELECT * FROM nowhere");
		String left = null;
		for (int i = 0; i < 100 && !"0;".equals(left); i++, Thread.sleep(50)) {
			left = run("<rsb:call op=\"CaltaRia.DatabaseOperation\">[n];</rsb:call>", "url", Jndi.url,
				"query", "SELECT count(*) AS n FROM pg_stat_activity WHERE application_name = 'failed'");
		}
		assertEquals("0;", left);
	}

	@Test
	void appDbFromTheEnvironmentForTheScriptRunner() throws Exception
	{
		// Runs ScriptRunner in a separate JVM with the same classpath. APP_DB in its environment
		// supplies the database URL there, in place of JNDI. Output and errors are merged, so a
		// failure shows up in the exit-code message.
		String url = database();
		File script = dir.resolve("db.rsb").toFile();
		java.nio.file.Files.write(script.toPath(), "<rsb:call op=\"database://hello\"/>".getBytes("UTF-8"));
		ProcessBuilder pb = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"), "CaltaRia.ScriptRunner", script.getPath(), "name=Alan");
		pb.environment().put("APP_DB", url);
		Process p = pb.redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes(), "UTF-8");
		assertEquals(0, p.waitFor(), out);
		assertEquals("Hello Alan from the database;", out);
	}

	@Test
	void resultSetCursorOverTheDriversResult() throws Exception
	{
		// A local TDS server stub on a port the system picks; the table is created through the
		// driver before the script queries it.
		TdsServerStub server = TdsServerStub.start(0, "test", "test");
		String url = "jdbc:azuresynapse:Server=127.0.0.1;Port=" + server.getPort() + ";User=test;Password=test;Database=cursor";
		try (Connection conn = DriverManager.getConnection(url)) {
			conn.createStatement().execute("CREATE TABLE people(id INT, name VARCHAR(30)); INSERT INTO people VALUES (1, 'Ada'), (2, 'Alan')");
		}
		assertEquals("1 Ada;2 Alan;", run("<rsb:call op=\"CaltaRia.DatabaseOperation\">[id] [name];</rsb:call>", "url", url, "query", "SELECT id, name FROM people ORDER BY id"));
		String out = run("<rsb:call op=\"CaltaRia.DatabaseOperation\"/>", "url", url, "query", "SELECT * FROM nowhere");
		// A failed query renders an error element with code rsb:database whose text mentions the
		// missing table.
		assertTrue(out.startsWith("<error code=\"rsb:database\">") && out.contains("nowhere"), out);
	}

	@Test
	void queryStringsOfATemplatePathAndItemReferences() throws Exception
	{
		java.nio.file.Files.write(dir.resolve("q.rst"), "[a]-[b]".getBytes("UTF-8"));
		// Written with &amp; then replaced, so the template attribute carries a bare ampersand and
		// the query string yields a=1 and b="x y" after %20 decoding.
		assertEquals("1-x y", run("<rsb:render template=\"q.rst?a=1&amp;b=x%20y\"/>".replace("&amp;", "&")));
		ItemNode item = new ItemNode();
		item.setValue("a", "1");
		item.setValue("b", "x y");
		// Encodes a space as +, form-style.
		assertEquals("a=1&b=x+y", StringUtil.buildQueryString(item));
		ItemNode post = new ItemNode();
		// Decodes + to a space and percent escapes as UTF-8 (%C3%A9 gives é). The value sent as
		// "d:b" is stored under "b", so looking up "d:b" gives null.
		StringUtil.parsePostData(new ScriptContext(null, null, null, null), post, "a=1&d:b=x+y&c=%C3%A9", false);
		assertEquals("1|x y|\u00e9|null", post.getValue("a") + "|" + post.getValue("b") + "|" + post.getValue("c") + "|" + post.getValue("d:b"));
		// Lowercases the reference and splits off the number after #; an empty item name before #
		// gives null.
		Match m = StringUtil.parseItemRef("NS:Item#2");
		assertEquals("ns:item#2", m.fullName);
		assertEquals(2, m.number);
		assertEquals(null, StringUtil.parseItemRef("ns:#2"));
	}

	@Test
	void escapingHashesAndRequestFacts() throws Exception
	{
		// The apostrophe becomes &apos;.
		assertEquals("&lt;a &amp; &apos;b&apos;&gt;", StringUtil.escapeXml("<a & 'b'>"));
		// Lowercases and turns each non-alphanumeric character into "_": ", " becomes two
		// underscores and "!" one.
		assertEquals("hello_world__ada_", StringUtil.toSlug("Hello World, Ada!"));
		// Compared as unsigned BigIntegers against the JDK's SHA-1 of the same UTF-8 bytes.
		assertEquals(new java.math.BigInteger(1, java.security.MessageDigest.getInstance("SHA-1").digest("abc".getBytes("UTF-8"))),
			new java.math.BigInteger(1, StringUtil.computeSha1Of("abc")));
		// Two protocol names, with and without the "v", give one combined bit mask; "none" gives
		// -1.
		assertEquals((1 << 10 | 1 << 11 | 1 << 12 | 1 << 13), StringUtil.parseSslProtocols("TLSv1.2, tls1.3"));
		assertEquals(-1, StringUtil.parseSslProtocols("none"));
		// Splits on commas and trims the spaces.
		assertEquals("[203.0.113.7, 10.0.0.1]", java.util.Arrays.toString(StringUtil.parseForwardedFor("203.0.113.7, 10.0.0.1")));
		// The match ignores case, since the lowercase "iphone" is recognised.
		assertTrue(StringUtil.isMobileUserAgent("Mozilla/5.0 (iphone; CPU iPhone OS 17_0)") && StringUtil.isMobileUserAgent("nokia6300/2.0"));
		assertTrue(!StringUtil.isMobileUserAgent("Mozilla/5.0 (X11; Linux x86_64)"));
		// Decided by the com.google.appengine.runtime.version system property, which is set and
		// then cleared.
		assertTrue(!StringUtil.isGoogleAppEngine());
		System.setProperty("com.google.appengine.runtime.version", "2.0");
		try {
			assertTrue(StringUtil.isGoogleAppEngine());
		} finally {
			System.clearProperty("com.google.appengine.runtime.version");
		}
	}

	/** An operation that publishes the file info item of the script named by its "file" input. */
	public static class FileInfo implements FileOperation
	{
		/**
		 * Reads the info block of the script named by the "file" input and publishes it as the
		 * item the call body prints.
		 */
		public void execute(ProcessContext context) throws ExecException
		{
			StringUtil.setFileProperties(context.getProperty("file"), context, true);
		}
	}

	@Test
	void fileInfoItemsTextFilesContentTypeAndTheDebugLog() throws Exception
	{
		Path people = dir.resolve("people.rsb");
		java.nio.file.Files.write(people, "<rsb:info title=\"People\" desc=\"Lists people.\"><input name=\"id\" required=\"true\"/></rsb:info>".getBytes("UTF-8"));
		assertEquals("People|Lists people.|people.rsb", run("<rsb:call op=\"CaltaRia.StringUtilTest$FileInfo\">[title]|[description]|[filename]</rsb:call>", "file", people.toString()));
		// A UTF-8 byte order mark, then "h" and é in UTF-8; `readTextFile` must drop the mark and
		// decode the rest as UTF-8.
		java.nio.file.Files.write(dir.resolve("bom.txt"), new byte[] { (byte) 0xEF, (byte) 0xBB, (byte) 0xBF, 'h', (byte) 0xC3, (byte) 0xA9 });
		assertEquals("h\u00e9", StringUtil.readTextFile(null, dir.resolve("bom.txt").toString(), false));
		ScriptContext ctx = new ScriptContext(null, null, null, null);
		ctx.putItem("_httpheaders", new ItemNode());
		// With format json, the header set into the _httpheaders item is the JSON type with a
		// UTF-8 charset.
		ctx.state.format = "json";
		StringUtil.setContentTypeHeader(ctx);
		assertEquals("application/json;charset=utf-8", ctx.findItemSet("_httpheaders").getValue("Content-Type"));
		File log = new File("\\debug.txt");
		// Each call appends its text and a newline to the file; the flag is reset and the file
		// deleted in `finally`, so later tests start with logging off.
		StringUtil.debugEnabled = true;
		try {
			StringUtil.writeDebugLog("one");
			StringUtil.writeDebugLog("two");
			assertEquals("one\ntwo\n", new String(java.nio.file.Files.readAllBytes(log.toPath()), "UTF-8"));
		} finally {
			StringUtil.debugEnabled = false;
			log.delete();
		}
	}
}
