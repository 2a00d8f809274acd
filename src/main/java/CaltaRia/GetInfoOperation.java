package CaltaRia;

import java.io.File;

/**
 * The operation rsbGetInfo: the info block of the script named by the input "name" (relative to
 * the running script), as one row: name, description, database, kind, container, methods; each
 * column as attr:name#, attr:type#, attr:key#, attr:desc#, attr:size#, attr:nullable#; each input
 * as input:name#, input:desc#, input:required#, input:default#.
 */
public class GetInfoOperation implements FileOperation
{
	public String getDescription()
	{
		return "<rsb:info desc='The info block of a script.'><input name=name desc='The script.'/></rsb:info>";
	}

	public void execute(ProcessContext ctx) throws ExecException
	{
		String name = ctx.getStringProperty("name");
		File file = new File(name);
		String running = ((ScriptOperations) ctx).getSession().getRequestPath();
		if (!file.isAbsolute() && running != null && new File(running).getParentFile() != null) {
			file = new File(new File(running).getParentFile(), name);
		}
		ExecOperation script = new ExecOperation(file.getPath());
		script.parse();
		OperationHandler info = null;
		for (int i = 0; i < script.getNodes().size() && info == null; i++) {
			Object content = ((ScriptNode) script.getNodes().get(i)).content;
			info = content instanceof ScriptOperation ? ((ScriptOperation) content).getInfo() : content instanceof InfoNode ? ((InfoNode) content).getInfo() : null;
		}
		if (info == null) {
			throw new FeedException("rsbGetInfo", "The script " + name + " has no info block.");
		}
		InvokeParams row = ctx.getMainItem();
		row.setValue("name", info.name != null ? info.name : info.getTitle());
		row.setValue("description", info.getDescription());
		row.setValue("database", Platform.nullToEmpty(info.database));
		row.setValue("container", Platform.nullToEmpty(info.containerName));
		row.setValue("methods", info.getMethods());
		for (int i = 0; i < info.columns.size(); i++) {
			InfoColumn c = (InfoColumn) info.columns.get(i);
			row.setValue("attr:name#", c.name);
			row.setValue("attr:type#", c.dataType == null ? "string" : c.dataType);
			row.setValue("attr:key#", "" + c.key);
			row.setValue("attr:desc#", Platform.nullToEmpty(c.description));
			row.setValue("attr:size#", c.length > 0 ? "" + c.length : "");
			row.setValue("attr:nullable#", "" + c.nullable);
		}
		for (int i = 0; i < info.inputs.size(); i++) {
			InfoColumn c = (InfoColumn) info.inputs.get(i);
			row.setValue("input:name#", c.name);
			row.setValue("input:desc#", Platform.nullToEmpty(c.description));
			row.setValue("input:required#", "" + c.required);
			row.setValue("input:default#", Platform.nullToEmpty(c.defaultValue));
		}
		ctx.publishFeed();
	}
}
