/*
 * Implements the XML_EXTRACT function. It parses the first argument as XML and evaluates the
 * second argument as an XPath node-set query. It then joins one value per matching node with the
 * separator, which is a comma unless a non-empty third argument is given.
 */
package CaltaRia;

import java.io.StringReader;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class XmlExtractFunction extends AbstractFunction {

	public XmlExtractFunction() {
		super("XML_EXTRACT", 12, 2, 3);
	}

	@Override
	public Object evaluate2(EvalContext ectx, Object[] args) throws Exception {
		validateArgs(args);
		// A null first argument yields null before the xpath or separator is read.
		if (isNull(args[0]))
			return null;

		String xml = NumberParser.asString(args[0], (String) null);
		String xpath = NumberParser.asString(args[1], (String) null);
		String sep = ",";
		// The third argument is read only when the call supplies at least getArgCount() arguments,
		// and an empty or null one keeps the comma.
		if (args.length>=getArgCount()) { 
			String nsep = NumberParser.asString(args[2], (String) null);
			if (!Platform.isEmpty(nsep))
				sep = nsep;
		}
		
		Vector result = new Vector();
		// With an empty xpath no parsing happens, and the joined result holds no values.
		if (!Platform.isEmpty(xpath)) {
			try {
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				// keep external entities and DTDs out of the parse
				factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
				DocumentBuilder builder = factory.newDocumentBuilder();
				Document document = builder.parse(new InputSource(new StringReader(xml)));
				NodeList nodes = (NodeList) XPathFactory.newInstance().newXPath().compile(xpath).evaluate(document, XPathConstants.NODESET);
				for (int i=0; i<nodes.getLength(); i++) { 
					// Each match contributes the value of its first child, for an element usually
					// its text, or an empty string when it has no child.
					Node first = nodes.item(i).getFirstChild();
					result.add(first == null ? "" : first.getNodeValue());
				}
			}
			catch (Exception e) { 
				// Any parse or XPath failure is rethrown as a function error whose message
				// includes the xpath.
				throw ErrorFactory.create("Function", ErrorFactory.create("{0}  For xpath = {1}.", new Object[] {Platform.describe(e), xpath}), new Object[0]);
			}
		}
		
		Vector fresult = new Vector();
		fresult.add(result);
		
		return Platform.join(fresult, sep, false);
	}
}
