/*
 * Replays a Vector of ItemNode rows held in the session cache under the whole URL, sending each
 * row through ItemNode.copyOf to the context in stored order.
 */
package CaltaRia;

import java.util.Vector;

/**
 * A feed saved in the session cache ("rsbcache://local/mem/key"): its rows again.
 */
public class CacheResource implements Resource
{
	private String key;

	public CacheResource(String url)
	{
		this.key = url;
	}

	public void execute(ScriptContext ctx) throws ExecException
	{
		Vector rows = (Vector) Session.getSessionCache().get(key);
		if (rows == null) {
			throw new FeedException("rsb:call", "No feed is saved at " + key + ".");
		}
		for (int i = 0; i < rows.size(); i++) {
			ctx.send(ItemNode.copyOf((ItemNode) rows.get(i), true));
		}
	}
}
