/*
 * Runs scripts through ScriptRunner and checks the text they write: [name] substitution, enum,
 * select and switch, calls to Java, nested, HTTP, database, registered and compiled operations,
 * finally and catch, render, restrict, caching, compiling to Java source, the settings item, and
 * OperationIterator handing over rows made on another thread. Most tests use run, which writes the
 * script into the temporary folder, makes a fresh runner on it, applies the input map and returns
 * the UTF-8 output. A null script reruns the file already there, and the cache tests rely on that.
 */
package CaltaRia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Hashtable;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class ScriptRunnerTest
{
	@TempDir
	Path dir;

	String run(String script, Hashtable input) throws Exception
	{
		// Scripts go to test.rsb unless a test names the file, as the cache tests do.
		return run("test.rsb", script, input);
	}

	String run(String name, String script, Hashtable input) throws Exception
	{
		File file = dir.resolve(name).toFile();
		// A null script keeps the file a previous run wrote, so the same script runs again with
		// new input.
		if (script != null) {
			Files.write(file.toPath(), script.getBytes("UTF-8"));
		}
		ScriptRunner runner = new ScriptRunner(dir.toString());
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		runner.setOutputStream(out);
		// The input is applied before the script runs, so [name] can see it.
		if (input != null) {
			runner.applyInputMap(input);
		}
		runner.runScript(file.getPath());
		return out.toString("UTF-8");
	}

	@Test
	void textWithInputFromAMap() throws Exception
	{
		Hashtable input = new Hashtable();
		input.put("name", "Ada");
		input.put("count", java.util.Arrays.asList("1", "2"));
		// A plain value is substituted, _input.count#2 picks the second value of the list, and
		// backslashes keep brackets as text.
		assertEquals("Hi Ada, 2 of [x]", run("Hi [name], [_input.count#2] of \\[x\\]", input));

		ScriptRunner runner = new ScriptRunner(dir.toString());
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		runner.setOutputStream(out);
		// The file written above runs again with input from an item rather than a map: rsb:name
		// fills [name], and count is absent, so it prints empty.
		ItemNode record = new ItemNode();
		record.setValue("rsb:name", "Rec");
		runner.applyInputRecord(new LogRequestCallback(record));
		runner.runScript(dir.resolve("test.rsb").toString());
		assertEquals("Hi Rec,  of [x]", out.toString("UTF-8"));
	}

	@Test
	void syntaxErrorIsWrittenWithItsLine() throws Exception
	{
		String out = run("one\n<rsb:enum list=\"a,b\">\n[_value]", null);
		assertTrue(out.startsWith("<error code=\"rsb:parse\">"), out);
		assertTrue(out.contains("line 2: &lt;rsb:enum&gt; is not closed."), out);
	}

	@Test
	void enumOverAListAndARange() throws Exception
	{
		// rsb:first and rsb:last wrap the first and last rounds, _separator is empty before the
		// first value, _index counts from 1, and the range 3..1 runs downward. The api: prefix
		// works for enum as well.
		assertEquals("[a@1,b@2]|3 2 1 |", run("<rsb:enum list=\"a,b\" separator=\",\"><rsb:first>\\[</rsb:first>[_separator][_value]@[_index]<rsb:last>\\]|</rsb:last></rsb:enum>"
			+ "<api:enum range=\"3..1\">[_value] </api:enum>|", null));
	}

	@Test
	void enumOverTheAttributesOfAnItemGivesEachItsOwnValues() throws Exception
	{
		Hashtable input = map("a", "1");
		input.put("b", java.util.Arrays.asList("2", "3"));
		// Without expand, b is one attribute whose values join as 23 with count 2. With
		// expand="true", each value becomes its own numbered attribute, b#1 and b#2, each still
		// with count 2. Map names appear with the rsb: prefix.
		assertEquals("rsb:a=1/1;rsb:b=23/2;|rsb:a=1/1;rsb:b#1=2/2;rsb:b#2=3/2;", run("<rsb:enum item=\"_input\">[_attr]=[_value | alphanumeric()]/[_count | alphanumeric()];</rsb:enum>|"
			+ "<rsb:enum item=\"_input\" expand=\"true\">[_attr]=[_value | alphanumeric()]/[_count | alphanumeric()];</rsb:enum>", input));
	}

	@Test
	void selectRunsTheMatchingCaseOrElse() throws Exception
	{
		Hashtable input = new Hashtable();
		input.put("name", "Alan");
		String script = "<rsb:select value=\"[name]\"><rsb:case value=\"Ada\">A</rsb:case><rsb:case value=\"Alan\">T</rsb:case><rsb:else>?</rsb:else></rsb:select>";
		// Without input, [name] matches no case and the else branch runs. A switch can also take
		// attr, naming the value by its path.
		assertEquals("T", run(script, input));
		assertEquals("?", run(script, null));
		assertEquals("T", run("<switch attr=\"_input.name\"><rsb:case value=\"Alan\">T</rsb:case></switch>", input));
	}

	@Test
	void switchRunsItsBareCaseOrElse() throws Exception
	{
		// Inside switch, case and else work without the rsb: prefix.
		String script = "<switch value=\"[name]\"><case value=\"Alan\">T</case><else>?</else></switch>";
		assertEquals("T", run(script, map("name", "Alan")));
		assertEquals("?", run(script, null));
	}

	/**
	 * Builds a Hashtable from name and value pairs; an odd count throws on the missing last value.
	 */
	static Hashtable map(String... pairs)
	{
		Hashtable input = new Hashtable();
		for (int i = 0; i < pairs.length; i += 2) {
			input.put(pairs[i], pairs[i + 1]);
		}
		return input;
	}

	@Test
	void callOfAJavaOperationWritesItsRows() throws Exception
	{
		// The body runs once for each row PeopleOperation returns, with both row values and the
		// script's input in reach; with item="row" the values are read through row.name.
		assertEquals("Ada:Hi;Alan:Hi;", run("<rsb:call op=\"CaltaRia.PeopleOperation\">[name]:[greeting];</rsb:call>", map("greeting", "Hi")));
		assertEquals("Ada;Alan;", run("<rsb:call op=\"CaltaRia.PeopleOperation\" item=\"row\">[row.name];</rsb:call>", null));

		ScriptRunner runner = new ScriptRunner(dir.toString());
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		runner.setOutputStream(out);
		// With debug on, runOperation writes each row as an indented item element and keeps the
		// rows for getPendingResults.
		runner.setDebug(true);
		runner.runOperation(new PeopleOperation());
		assertEquals("<item>\n  <name>Ada</name>\n</item>\n<item>\n  <name>Alan</name>\n</item>\n", out.toString("UTF-8"));
		assertEquals("Alan", runner.getPendingResults()[1].getValue("name"));

		out.reset();
		// An operation can call others: openCall with names x,y,z gives three rows, and
		// callAndFetch without input gives the two default rows, so count is the text 3 followed
		// by 2.
		runner.runOperation(new FileOperation() {
			public void execute(ProcessContext context) throws ExecException
			{
				InvokeParams input = context.createEmptyItem();
				input.setValue("names", "x,y,z");
				AsyncCall call = context.openCall("CaltaRia.PeopleOperation", input);
				context.setProperty("count", "" + call.fetch().length + context.callAndFetch("CaltaRia.PeopleOperation", null).length);
				context.publishFeed();
			}
		});
		assertEquals("<item>\n  <count>32</count>\n</item>\n", out.toString("UTF-8"));
	}

	@Test
	void finallyRunsAfterAnErrorAndCatchHandlesOne() throws Exception
	{
		// With fail=yes, PeopleOperation fails after writing Ada. The ! after the call is not
		// written, but finally still runs before the error element.
		String out = run("<rsb:script><rsb:call op=\"CaltaRia.PeopleOperation\">[name]</rsb:call>!"
			+ "<rsb:finally>finally</rsb:finally></rsb:script>", map("fail", "yes"));
		assertEquals("Adafinally<error code=\"people\">failed at Alan</error>\n", out);
		// A catch inside the call handles the people error, so no error element is written and
		// _code and _message are available.
		assertEquals("Ada caught people: failed at Alan", run("<rsb:call op=\"CaltaRia.PeopleOperation\">[name]"
			+ "<rsb:catch code=\"people\"> caught [_code]: [_message]</rsb:catch></rsb:call>", map("fail", "yes")));
	}

	@Test
	void callOfANestedScriptAndOfAnHttpOperation() throws Exception
	{
		Files.write(dir.resolve("nested.rsb"), "nested [name];".getBytes("UTF-8"));
		// A local HTTP server on a free port answers with two items, the first named by the
		// request's query string.
		com.sun.net.httpserver.HttpServer server = com.sun.net.httpserver.HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/people", exchange -> {
			byte[] body = ("<item><rsb:name>" + exchange.getRequestURI().getQuery() + "</rsb:name></item><item><rsb:name>Alan</rsb:name></item>").getBytes("UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		try {
			String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/people";
			// The nested script sees the caller's input. The HTTP call sends the input as its
			// query string, which comes back as the first name, rsb:name=Ada.
			assertEquals("nested Ada;[rsb:name=Ada][Alan]", run("<rsb:call op=\"" + dir.resolve("nested.rsb") + "\"/><rsb:call op=\"" + url + "\">\\[[name]\\]</rsb:call>", map("name", "Ada")));
		} finally {
			server.stop(0);
		}
	}

	@Test
	void renderWritesATemplateOrPutsItInAnItem() throws Exception
	{
		Files.write(dir.resolve("t.rsb"), "tmpl [name]".getBytes("UTF-8"));
		// With input="_input" the template sees name; without it [name] is empty. templatedata
		// with to= stores the result in _out.res instead of writing it.
		assertEquals("<tmpl Ada|tmpl >inline Ada", run("<<rsb:render template=\"t.rsb\" input=\"_input\"/>|<rsb:render template=\"t.rsb\"/>>"
			+ "<rsb:render templatedata=\"inline [name]\" to=\"_out.res\"/>[_out.res]", map("name", "Ada")));
	}

	@Test
	void restrictRefusesARequestWithoutTheUser() throws Exception
	{
		// Without user bob, restrict runs its else branch. With no else, the output starts with an
		// rsb:restrict error, so neither a- nor secret is written.
		assertEquals("a-denied-b", run("<rsb:script>a-<rsb:restrict user=\"bob\">secret<rsb:else>denied</rsb:else></rsb:restrict>-b</rsb:script>", null));
		assertTrue(run("<rsb:script><rsb:restrict user=\"bob\"/>secret</rsb:script>", null).startsWith("<error code=\"rsb:restrict\">"));
	}

	/** The database operation of the tests: the text of a stored script. */
	public static class ScriptStore implements FileOperation
	{
		/**
		 * Answers the database call with script text built from the script name, and the caller
		 * then runs that text with its own input.
		 */
		public void execute(ProcessContext context) throws ExecException
		{
			context.setProperty("data", "stored " + context.getStringProperty("script") + " [name];");
			context.publishFeed();
		}
	}

	@Test
	void callOfADatabaseScript() throws Exception
	{
		// Session.databaseOperation is static, so finally restores it for the other tests.
		String before = Session.databaseOperation;
		Session.databaseOperation = ScriptStore.class.getName();
		try {
			assertEquals("stored hello Ada;", run("<rsb:call op=\"database://hello\"/>", map("name", "Ada")));
		} finally {
			Session.databaseOperation = before;
		}
	}

	@Test
	void callOfARegisteredResourceATemplateAndACompiledOperation() throws Exception
	{
		ResourceRegistry.getInstance().register("greet.rsb", "res [name];");
		Files.write(dir.resolve("t.txt"), "tmpl [name];".getBytes("UTF-8"));
		assertEquals("res Ada;tmpl Ada;Ada:Hi;Alan:Hi;", run("<rsb:call op=\"resource://greet.rsb\"/><rsb:call op=\"template://t.txt\"/>"
			+ "<rsb:call op=\"compiled://CaltaRia.PeopleOperation\">[name]:Hi;</rsb:call>", map("name", "Ada")));
	}

	@Test
	void cacheServesAFreshFileAndRebuildsAStaleOne() throws Exception
	{
		File cache = dir.resolve("out.cache").toFile();
		String script = "<rsb:script><rsb:cache file=\"" + cache + "\" duration=\"10\"/>v=[v]</rsb:script>";
		assertEquals("v=1", run("page.rst", script, map("v", "1")));
		// The script is dated a minute back, older than the new cache file, so the cache is served
		// although v changed.
		dir.resolve("page.rst").toFile().setLastModified(System.currentTimeMillis() - 60 * 1000L);
		assertEquals("v=1", run("page.rst", null, map("v", "2")));
		// A cache eleven minutes old is past the duration of 10, so the page is rebuilt with v=3
		// and the cache file is rewritten; the script is still older than the cache.
		cache.setLastModified(System.currentTimeMillis() - 11 * 60 * 1000L);
		dir.resolve("page.rst").toFile().setLastModified(System.currentTimeMillis() - 20 * 60 * 1000L);
		assertEquals("v=3", run("page.rst", null, map("v", "3")));
		assertEquals("v=3", new String(Files.readAllBytes(cache.toPath()), "UTF-8"));
		// a relative cache file is one of the run's folder
		Files.write(dir.resolve("rel.rst"), "<rsb:script><rsb:cache file=\"rel.cache\" duration=\"10\"/>r=1</rsb:script>".getBytes("UTF-8"));
		ScriptRunner runner = new ScriptRunner(dir.toString());
		((ScriptOperations) runner.getEngine()).getSession().state.zone = dir.toString();
		runner.setOutputStream(new ByteArrayOutputStream());
		runner.runScript(dir.resolve("rel.rst").toString());
		assertEquals("r=1", new String(Files.readAllBytes(dir.resolve("rel.cache")), "UTF-8"));
		// a key cache keeps the output in the session
		assertEquals("k=1", run("key.rst", "<rsb:script><rsb:cache key=\"k\"/>k=[v]</rsb:script>", map("v", "1")));
		// The key keeps the first output, so v=2 still prints k=1.
		assertEquals("k=1", run("key.rst", null, map("v", "2")));
	}

	@Test
	void cachedScriptGivesTheSameRowsFromAKeyOrAFile() throws Exception
	{
		Files.write(dir.resolve("kc.rsb"), "<rsb:script><rsb:cache key=\"rows\"/><rsb:push/></rsb:script>".getBytes("UTF-8"));
		Files.write(dir.resolve("fc.rsb"), ("<rsb:script><rsb:cache file=\"" + dir.resolve("fc.cache") + "\" duration=\"10\"/>"
			+ "<rsb:enum list=\"x,y\" separator=\",\"><rsb:push/></rsb:enum></rsb:script>").getBytes("UTF-8"));
		// kc.rsb caches under a key, so the second call with v=two gets the row from v=one. fc.rsb
		// is dated back, so its cache file is fresh and the second call gets the same two rows.
		dir.resolve("fc.rsb").toFile().setLastModified(System.currentTimeMillis() - 60 * 1000L);
		assertEquals("one;one;|row x;row y;row x;row y;", run("<rsb:call op=\"kc.rsb?v=one\">[v];</rsb:call><rsb:call op=\"kc.rsb?v=two\">[v];</rsb:call>|"
			+ "<rsb:call op=\"fc.rsb\">row [_value];</rsb:call><rsb:call op=\"fc.rsb\">row [_value];</rsb:call>", null));
	}

	@Test
	void topLevelScriptStoresItsCachedRows() throws Exception
	{
		String script = "<rsb:script><rsb:cache key=\"top\"/><rsb:push/></rsb:script>";
		// Pushed rows of a top-level script are written as rsb: elements, and the second run
		// serves the ones cached from v=one.
		assertTrue(run("top.rsb", script, map("v", "one")).contains("<rsb:v>one</rsb:v>"));
		String second = run("top.rsb", null, map("v", "two"));
		assertTrue(second.contains("<rsb:v>one</rsb:v>") && !second.contains("two"), second);
	}

	@Test
	void separatorAndIndexReachTheRowsOfACall() throws Exception
	{
		com.sun.net.httpserver.HttpServer server = com.sun.net.httpserver.HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/items.xml", exchange -> {
			byte[] body = "<item><city>Oslo</city></item><item><city>Bergen</city></item>".getBytes("UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		// The separator appears between rows in both runs, but _index is empty in call rows until
		// feature 10 is on, and then counts from 1.
		String script = "<rsb:call op=\"http://127.0.0.1:" + server.getAddress().getPort() + "/items.xml\" separator=\"|\">[_separator][_index]:[city];</rsb:call>";
		try {
			assertEquals(":Oslo;|:Bergen;", run(script, null));
			// Features are static, so finally switches this one off again.
			SessionState.setFeature(10, true);
			assertEquals("1:Oslo;|2:Bergen;", run(script, null));
		} finally {
			SessionState.setFeature(10, false);
			server.stop(0);
		}
	}

	@Test
	void compileToJavaSource() throws Exception
	{
		ScriptRunner runner = new ScriptRunner(dir.toString());
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		runner.setOutputStream(out);
		// The Java text keeps the GET check and the call, while the call's body [name] is not
		// written.
		runner.compile("<rsb:script method=\"get\"><rsb:call op=\"people.rsb\">[name]</rsb:call></rsb:script>", "p.rsb", "java");
		assertEquals("if (request.getMethod().equalsIgnoreCase(\"GET\")) {\n  operation.call(\"people.rsb\", false);\n}\n", out.toString("UTF-8"));
		out.reset();
		// The one-argument form writes the text as a write statement and a line comment before the
		// enum.
		runner.compile("Hi [name]<rsb:enum list=\"a\">[_value]</rsb:enum>");
		assertTrue(out.toString("UTF-8").contains("context.write(new ScriptParam(\"Hi [name]\", null).evaluate(context));\n// line 1\nRSBEnumKeyWord.Exec(\"rsb:enum\""), out.toString("UTF-8"));
	}

	@Test
	void settingsItemReadsAndWritesTheSettingsFile() throws Exception
	{
		Files.write(dir.resolve("settings.properties"), "color=blue\n".getBytes("UTF-8"));
		ScriptRunner runner = new ScriptRunner(dir.toString());
		((ScriptOperations) runner.getEngine()).getSession().getItem("_settings").setValue("size", "L");
		assertEquals("blue L", run("[_settings.color] [_settings.size]", null));
		assertTrue(new String(Files.readAllBytes(dir.resolve("settings.properties")), "UTF-8").contains("size=L"));
	}

	@Test
	void operationIteratorHandsOverTheRowsOfAnotherThread() throws Exception
	{
		ScriptOperations ops = (ScriptOperations) new ScriptRunner(dir.toString()).getEngine();
		// PeopleOperation fills the iterator on another thread; the loop waits up to a second for
		// each row and stops when it is finished or after ten seconds.
		OperationIterator it = OperationIterator.create(ops, "CaltaRia.PeopleOperation", null, map("names", "a,b,c"), null, true);
		StringBuilder names = new StringBuilder();
		long end = System.currentTimeMillis() + 10000;
		while (!it.isFinished() && System.currentTimeMillis() < end) {
			if (it.waitForItem(1)) {
				names.append(it.take().getValue("name"));
			}
		}
		assertEquals("abc", names.toString());
	}

	@Test
	void operationIteratorFetchesFewerRowsThanAskedFor() throws Exception
	{
		ScriptOperations ops = (ScriptOperations) new ScriptRunner(dir.toString()).getEngine();
		OperationIterator it = OperationIterator.create(ops, "CaltaRia.PeopleOperation", null, map("names", "a,b"), null, true);
		long end = System.currentTimeMillis() + 10000;
		// The loop waits until both rows are queued, so asking for 5 can only give 2.
		while (!"2".equals(it.describe().getValue("countofqueue")) && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
		assertEquals(2, it.fetchInto(ops, 5));
	}

	@Test
	void operationIteratorFetchAllCopiesEveryQueuedRow() throws Exception
	{
		ScriptRunner runner = new ScriptRunner(dir.toString());
		runner.setOutputStream(new ByteArrayOutputStream());
		ScriptOperations ops = (ScriptOperations) runner.getEngine();
		OperationIterator it = OperationIterator.create(ops, "CaltaRia.PeopleOperation", null, map("names", "a,b,c"), null, true);
		long end = System.currentTimeMillis() + 10000;
		while (!"3".equals(it.describe().getValue("countofqueue")) && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
		// fetchAll takes every queued row, so the queue count falls to 0.
		it.fetchAll(ops);
		assertEquals("0", it.describe().getValue("countofqueue"));
	}

	@Test
	void scriptWithoutParseNodeRunsAndCompiles() throws Exception
	{
		// The operation is built without a parse tree: execute2 registers a handler under the file
		// name, and generate writes only the GET check.
		ScriptOperation script = new ScriptOperation("rsb:script", "get", null, null, "*");
		script.setPath(dir.resolve("gen.rsb").toString());
		ScriptContext context = ((ScriptOperations) new ScriptRunner(dir.toString()).getEngine()).getSession();
		script.execute2(context);
		assertTrue(context.state.operationHandlers.containsKey("gen.rsb"));
		JavaWriter writer = new JavaWriter();
		script.generate(writer);
		assertEquals("if (request.getMethod().equalsIgnoreCase(\"GET\")) {\n}\n", writer.toString());
	}

	@Test
	void operationIteratorWaitsSecondsForARow() throws Exception
	{
		ScriptOperations ops = (ScriptOperations) new ScriptRunner(dir.toString()).getEngine();
		// The operation sleeps 1.5 seconds before publishing its row, so a 3-second wait must see
		// it.
		OperationIterator it = OperationIterator.create(ops, new FileOperation() {
			public void execute(ProcessContext context) throws ExecException
			{
				try {
					Thread.sleep(1500);
				} catch (InterruptedException e) {
				}
				context.setProperty("name", "late");
				context.publishFeed();
			}
		}, null, null, null, true);
		assertTrue(it.waitForItem(3));
	}
}
