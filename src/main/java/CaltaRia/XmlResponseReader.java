/*
 * Parses the response with a namespace-aware SAX parser, using this object as the handler.
 * startElement and endElement keep two parallel paths, one of qualified and one of local names.
 * endElement turns the trimmed text of each element inside a row into a context property and
 * publishes the row when its element closes. Errors from the handlers are kept in the error field
 * and rethrown by read after the parse stops; since read never resets the paths or the error, one
 * instance reads one response.
 */
package CaltaRia;

import java.io.StringReader;
import java.util.Hashtable;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads an XML response into rows of the operation: each element right under the path (local
 * names, e.g. "/Envelope/Body") is a row whose values are the texts of its child elements. The
 * text of every element goes to recordFault with currentPath (qualified names) standing at it, so
 * that a subclass can take a fault in the response as the error; the first error ends the read.
 */
public abstract class XmlResponseReader extends DefaultHandler
{
	protected ProcessContext context;
	protected Exception error = null;
	protected StringBuilder currentPath = new StringBuilder();
	private StringBuilder localPath = new StringBuilder();
	private StringBuilder text = new StringBuilder();
	private String rowPath;
	private boolean inRow = false;
	private boolean localNames;

	public XmlResponseReader(ProcessContext context) throws FeedException
	{
		this.context = context;
	}

	/**
	 * Reads the response text; namespaces (prefix to URI) are not needed by the parser and may be
	 * null. With cleanup the values are named by local names, else by qualified names.
	 */
	public void read(String response, Hashtable namespaces, String path, boolean cleanup) throws FeedException
	{
		// A trailing '/' is dropped so that the depth comparisons below line up: "/Envelope/Body/"
		// is treated as "/Envelope/Body".
		rowPath = path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
		localNames = cleanup;
		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setNamespaceAware(true);
			// These features tell the parser not to load external entities or external DTDs while
			// reading the response.
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			factory.newSAXParser().parse(new InputSource(new StringReader(response)), this);
		} catch (Exception e) {
			// An error stored during the parse takes priority over the exception that ended it,
			// which is then only the SAXException thrown to stop parsing.
			if (error == null) {
				error = e;
			}
		}
		// A FeedException goes out as it is, and any other error is wrapped with the code rsb:xml.
		if (error instanceof FeedException) {
			throw (FeedException) error;
		}
		if (error != null) {
			throw new FeedException("rsb:xml", "The response could not be read: " + error.getMessage(), error);
		}
	}

	/** The text of the element at currentPath; nothing here. */
	public void recordFault(String faultString)
	{
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes)
	{
		currentPath.append('/').append(qName);
		localPath.append('/').append(localName);
		// An element starts a row when it is a direct child of the row path. With rowPath
		// "/Envelope/Body", an element Item at "/Envelope/Body/Item" has its last '/' at index 14,
		// the length of rowPath. Names are compared ignoring case, and once set, inRow stays true
		// through all nested elements until the row ends.
		inRow = inRow || localPath.toString().equalsIgnoreCase(rowPath + "/" + localName) && localPath.lastIndexOf("/") == rowPath.length();
		// Clearing the text here means a parent keeps only the text after its last child, not the
		// text before it.
		text.setLength(0);
	}

	@Override
	public void characters(char[] ch, int start, int length)
	{
		text.append(ch, start, length);
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws org.xml.sax.SAXException
	{
		// The text is taken and cleared first, so the parent element starts collecting afresh.
		String value = text.toString().trim();
		text.setLength(0);
		if (value.length() > 0) {
			// recordFault runs for every non-empty element text, inside a row or not, while
			// currentPath still ends at this element. A subclass that sets error there stops the
			// parse at the check below.
			recordFault(value);
		}
		try {
			if (error != null) {
				throw new org.xml.sax.SAXException("stopped at the first error");
			}
			int depth = localPath.lastIndexOf("/");
			// depth is taken before the path is shortened, so it equals rowPath's length only for
			// the row element itself.
			if (inRow && depth == rowPath.length()) {
				context.publishFeed(); // the row element ends
				inRow = false;
			} else if (inRow && value.length() > 0) {
				// Inside a row only elements with non-empty text set a property, named by the
				// local or the qualified name as read chose.
				context.setProperty(localNames ? localName : qName, value);
			}
		} catch (ExecException e) {
			// Storing the ExecException lets read rethrow or wrap it after the parser returns.
			error = e;
			throw new org.xml.sax.SAXException(e);
		}
		// Cutting both paths at their last '/' undoes the step that startElement added.
		currentPath.setLength(currentPath.lastIndexOf("/"));
		localPath.setLength(localPath.lastIndexOf("/"));
	}
}
