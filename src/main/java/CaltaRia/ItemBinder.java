/*
 * Binds a call by storing the argument string on the cached entity; it does nothing when the
 * entity is null.
 */
package CaltaRia;

/**
 * Binds the arguments of a call to a cached module.
 */
public class ItemBinder
{
	public static void bind(ScriptContext context, ResourceEntity entity, String args, String paramStamp) throws ExecException
	{
		if (entity != null) {
			entity.args = args;
		}
	}
}
