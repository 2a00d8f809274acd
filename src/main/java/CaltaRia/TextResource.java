package CaltaRia;

import java.io.File;

/**
 * A script's text (a file, a jar or registry resource, a database script), parsed into its
 * module and run.
 */
public class TextResource implements Resource
{
	public boolean trackChanges = true;
	private String path;
	private ExecOperation module;

	public TextResource(String path)
	{
		this.path = path;
	}

	public TextResource(String path, String parseTemplate)
	{
		this(path);
	}

	/** Parses the text; loadPath is the folder its relative names resolve against. */
	public void setSource(String loadPath, String path, String text, Object arg1, Object arg2) throws ExecException
	{
		if (text == null) {
			throw new FeedException("rsb:parse", "The script " + path + " was not found.");
		}
		this.path = path;
		module = new ExecOperation(path);
		module.parse(loadPath, null, text, null, null);
	}

	/** Reads and parses the file. */
	public void load() throws ExecException
	{
		module = new ExecOperation(path);
		module.parse();
	}

	public ExecOperation getModule() { return module; }

	public void execute(ScriptContext context) throws ExecException
	{
		context.pathStack.push(new File(path).getPath());
		try {
			module.execute(context);
		} finally {
			context.pathStack.pop();
		}
	}
}
