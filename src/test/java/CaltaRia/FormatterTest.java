/*
 * Runs pipe formatters such as wordwrap, substring, round and atn2 over bracketed values, and
 * bracketed calls to static Java methods, then compares the text each script writes. Every script
 * goes through ScriptRunnerTest's run helper, which writes it into this test's temporary folder
 * and returns the UTF-8 output. Errors are not thrown to the test: they are expected inside the
 * output as error elements.
 */
package CaltaRia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Hashtable;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class FormatterTest
{
	@TempDir
	Path dir;

	/**
	 * Borrows ScriptRunnerTest's runner and gives it this test's folder before running, because
	 * the helper resolves both the script file and any template against dir.
	 */
	String run(String script, Hashtable input) throws Exception
	{
		ScriptRunnerTest runner = new ScriptRunnerTest();
		runner.dir = dir;
		return runner.run(script, input);
	}

	@Test
	void eachFormatterOnTwoValuesThroughRender() throws Exception
	{
		// Each expression runs over a two-valued list, and the expected output joins the two
		// results with a comma, while title#2 takes only the second value. Example: substring(2,
		// 3) on "hello big world" gives "llo", three characters from index 2, and on "a-B 9" gives
		// "B 9".
		Files.write(dir.resolve("t.rst"), ("[title | wordwrap(5, '|')];[title | alphanumeric()];[title#2 | alphanumeric()];[title | highlight('big')];"
			+ "[title | substring(2, 3)];[flag | attrvalue('yes', 'no')];[flag | platform(osname)];[num | round(1)];[num | atn2(1)];[title | substring(0, 5) | wordwrap(2, '-', true)]").getBytes("UTF-8"));
		Hashtable input = new Hashtable();
		input.put("title", Arrays.asList("hello big world", "a-B 9"));
		input.put("flag", Arrays.asList("true", "false"));
		input.put("num", Arrays.asList("2.345", "0.25"));
		// The platform formatter prints the os.name property for either value, so the expected
		// text is built from that property.
		String os = System.getProperty("os.name");
		// atn2(1) is compared with Math.atan2(value, 1), so the piped value is the first argument.
		assertEquals("hello|big|world,a-B 9;hellobigworld,aB9;aB9;hello <span style='background-color:#FFFF00'>big</span> world,a-B 9;llo,B 9;yes,no;"
			+ os + "," + os + ";2.300,.30;" + Math.atan2(2.345, 1) + "," + Math.atan2(0.25, 1) + ";he-ll-o,-a--B-9",
			run("<rsb:render template=\"t.rst\" input=\"_input\"/>", input));
	}

	@Test
	void missingParametersTakeDefaultsOrFail() throws Exception
	{
		// The title is longer than 75 characters, so the wrap width can be seen.
		Hashtable input = ScriptRunnerTest.map("title", "a long title that goes past the default width of seventy-five characters, so it wraps", "num", "2", "flag", "true");
		// A quoted width '75' still counts as a number, so the break falls after "characters," at
		// 73 characters because " so" would reach 76. attrvalue() with no arguments echoes the
		// value, platform() prints java, and highlight('') leaves the text unmarked.
		assertEquals("a long title that goes past the default width of seventy-five characters,\nso it wraps|true|java|a long title",
			run("[title | wordwrap('75', '\n')]|[flag | attrvalue()]|[num | platform()]|[title | substring(0, 12) | highlight('')]", input));
		// With 2 piped in and -1 as the argument, the expected value is Math.atan2(2, -1).
		assertEquals("" + Math.atan2(2, -1), run("[num | atn2(-1)]", input));
		// Each pair is a formatter call and a piece of the message expected for it. Each message
		// is written as an rsb:format error that quotes the formatter expression.
		String[][] failing = { { "highlight()", "You must set one parameter." }, { "substring()", "You must set one parameter." },
			{ "round()", "You must set at least two parameters." }, { "atn2()", "Two parameters are required." },
			{ "round(x)", "is not a valid integer." }, { "nosuch()", "Unknown formatter nosuch." } };
		for (String[] f : failing) {
			String out = run("[num | " + f[0] + "]", input);
			assertTrue(out.startsWith("<error code=\"rsb:format\">") && out.contains("Formatter [ num | ") && out.contains(f[1]), out);
		}
	}

	@Test
	void staticFunctionCall() throws Exception
	{
		assertEquals("4.5/ff", run("[java.lang.Math.max(3, [n])]/[java.lang.Integer.toHexString(255) | substring(0)]", ScriptRunnerTest.map("n", "4.5")));
		assertEquals("false", run("[java.lang.Thread.interrupted()]", null));
		// An unknown static method is reported in the output, with the call echoed and its
		// argument in HTML-escaped quotes.
		String out = run("[java.lang.Math.nosuch(1)]", null);
		assertTrue(out.contains("Static function [ java.lang.Math.nosuch(&quot;1&quot;) ] failed") && out.contains("No static method nosuch with 1 parameters"), out);
		// executeStaticFunction is called directly on a formatter built from parameter objects;
		// the quoted 'set' arrives as the plain text set, and the call leaves a real system
		// property behind.
		java.util.Vector params = new java.util.Vector(Arrays.asList(new FormatterParameter("caltaria.formatter", null), new FormatterParameter("'set'", null)));
		new FieldFormatter("setProperty", params, "ref", null).executeStaticFunction(new ScriptContext(null, null, null, null), "java.lang.System", "setProperty");
		assertEquals("set", System.getProperty("caltaria.formatter"));
	}
}
