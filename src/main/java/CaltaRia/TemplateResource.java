package CaltaRia;

/**
 * A "template://" resource: a file template (see FileTemplate) run as an operation.
 */
public class TemplateResource implements Resource
{
	private FileTemplate template;

	public TemplateResource(String path, String baseDir)
	{
		this.template = new FileTemplate(path, baseDir);
	}

	public void prepare() throws ExecException { template.open(); }

	public void execute(ScriptContext context) throws ExecException { template.run(context); }
}
