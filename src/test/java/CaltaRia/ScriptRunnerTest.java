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
		File file = dir.resolve("test.rsb").toFile();
		Files.write(file.toPath(), script.getBytes("UTF-8"));
		ScriptRunner runner = new ScriptRunner(dir.toString());
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		runner.setOutputStream(out);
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
		assertEquals("Hi Ada, 2 of [x]", run("Hi [name], [_input.count#2] of \\[x\\]", input));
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
		assertEquals("[a@1,b@2]|3 2 1 |", run("<rsb:enum list=\"a,b\" separator=\",\"><rsb:first>\\[</rsb:first>[_separator][_value]@[_index]<rsb:last>\\]|</rsb:last></rsb:enum>"
			+ "<api:enum range=\"3..1\">[_value] </api:enum>|", null));
	}

	@Test
	void selectRunsTheMatchingCaseOrElse() throws Exception
	{
		Hashtable input = new Hashtable();
		input.put("name", "Alan");
		String script = "<rsb:select value=\"[name]\"><rsb:case value=\"Ada\">A</rsb:case><rsb:case value=\"Alan\">T</rsb:case><rsb:else>?</rsb:else></rsb:select>";
		assertEquals("T", run(script, input));
		assertEquals("?", run(script, null));
		assertEquals("T", run("<switch attr=\"_input.name\"><rsb:case value=\"Alan\">T</rsb:case></switch>", input));
	}
}
