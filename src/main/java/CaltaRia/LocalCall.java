/*
 * Runs an HTTP GET against a fixed address and turns the XML answer into rows. execute appends the
 * current read node's values as a query string and fetches the whole body through HttpFetcher. It
 * then passes each row built by readRows to the context in document order.
 */
package CaltaRia;

import java.io.ByteArrayInputStream;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * An http(s) operation: a GET of the address with the input values as its query; the
 * &lt;item&gt; elements of the answer (as ResponseWriter writes them) are the rows.
 */
public class LocalCall implements Resource
{
	protected String url;

	public LocalCall(String url)
	{
		this.url = url;
	}

	public void execute(ScriptContext ctx) throws ExecException
	{
		String address = url;
		String query = ctx.getReadNode() == null ? "" : StringUtil.buildQueryString(ctx.getReadNode());
		if (query.length() > 0) {
			// Uses & when the address already carries a query, so the existing query is kept and
			// the new values follow it.
			address += (address.indexOf('?') < 0 ? "?" : "&") + query;
		}
		try {
			HttpFetcher http = new HttpFetcher(null, this);
			http.setTimeout(30);
			http.open(address);
			Vector rows = readRows(Tokenizer.decodeText(http.readAll()));
			for (int i = 0; i < rows.size(); i++) {
				ctx.send((ItemNode) rows.get(i));
			}
		} catch (ExecException e) {
			// Rethrown as is, so script errors are not wrapped as call failures.
			throw e;
		} catch (Exception e) {
			throw new FeedException("rsb:call", "The call of " + url + " failed: " + e.getMessage(), e);
		}
	}

	/** The rows of the &lt;item&gt; elements of a text that ResponseWriter wrote. */
	static Vector readRows(String body) throws Exception
	{
		Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
			.parse(new ByteArrayInputStream(Tokenizer.encode("<items>" + body.replaceFirst("^<\\?xml[^>]*>", "") + "</items>"))).getDocumentElement();
		Vector rows = new Vector();
		for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
			// Top-level elements other than item, and any text between them, are ignored.
			if (n instanceof Element && "item".equals(n.getNodeName())) {
				ItemNode row = new ItemNode();
				for (Node v = n.getFirstChild(); v != null; v = v.getNextSibling()) {
					if (v instanceof Element) {
						// Each child element of an item becomes one value named by its tag and
						// holding its text content; nested markup is flattened to text.
						row.addValue(v.getNodeName(), v.getTextContent());
					}
				}
				rows.add(row);
			}
		}
		return rows;
	}
}
