/*
 * Reads a template file whole in open and writes it out in run, with its "[ref]" parts evaluated.
 * open must run first, because run uses the text that open stored. A relative path is joined to
 * baseDir when one is given.
 */
package CaltaRia;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * A "template://" file: its text is written out with its "[ref]" parts replaced; it has no
 * keywords. Spreadsheet (.xlsx) templates are not supported.
 */
public class FileTemplate implements Template
{
	private File file;
	private String text;

	public FileTemplate(String path, String baseDir)
	{
		File f = new File(path);
		// An absolute path, or a null baseDir, keeps the path as given.
		this.file = f.isAbsolute() || baseDir == null ? f : new File(baseDir, path);
	}

	public String getName() { return file.getPath(); }

	public void open() throws ExecException
	{
		// The .xlsx check comes before any read, so such a file fails even when it exists.
		if (file.getName().endsWith(".xlsx")) {
			throw new FeedException("rsb:render", "Spreadsheet templates are not supported: " + file.getPath() + ".");
		}
		try {
			text = new String(Files.readAllBytes(file.toPath()), "UTF-8");
		} catch (IOException e) {
			// Read errors, a missing file among them, become a FeedException with code
			// "rsb:render", and the cause is kept.
			throw new FeedException("rsb:render", "The template " + file.getPath() + " could not be read: " + e.getMessage(), e);
		}
	}

	public void run(ScriptContext context) throws ExecException
	{
		// The text is evaluated with no script node and written to the context in one piece.
		context.write(new ScriptParam(text, null).evaluate(context));
	}
}
