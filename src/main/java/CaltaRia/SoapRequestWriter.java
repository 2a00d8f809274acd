/*
 * Adds the values of a SOAP body to a request's input after the usual parameters are written. It
 * reads the current request body and parses it as namespace-aware XML with DOCTYPE declarations
 * refused. Each element child of each operation under Body is then added as a named input value.
 */
package CaltaRia;

import java.io.ByteArrayInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * For a SOAP request ("@soap"): the parameters as DefaultRequestWriter does, then each child
 * element of the operation element in the SOAP body as an input value.
 */
public class SoapRequestWriter extends DefaultRequestWriter
{
	public void write(RequestInfo request, ProcessUse use) throws ExecException
	{
		super.write(request, use);
		ItemNode input = request.getNode("_input");
		try {
			// With no current context or a blank body, only the parameters are written.
			String body = ContextHolder.current() == null ? null : ContextHolder.current().getRequest().readBody();
			if (body == null || body.trim().length() == 0) {
				return;
			}
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			Element root = factory.newDocumentBuilder().parse(new ByteArrayInputStream(Tokenizer.encode(body))).getDocumentElement();
			// The first element with the local name Body, in any namespace, is used; if there is
			// none, nothing is added. For <Body><GetUser><id>7</id></GetUser></Body>, the value 7
			// is added under Platform.qualifyName("id").
			Node bodyNode = root.getElementsByTagNameNS("*", "Body").item(0);
			for (Node op = bodyNode == null ? null : bodyNode.getFirstChild(); op != null; op = op.getNextSibling()) {
				for (Node n = op.getFirstChild(); n != null; n = n.getNextSibling()) {
					if (n instanceof Element) {
						input.addValue(Platform.qualifyName(n.getLocalName()), n.getTextContent());
					}
				}
			}
		} catch (Exception e) {
			// Any parse or read failure becomes a FeedException.
			throw new FeedException("rsb:soap", "The SOAP request could not be read: " + e.getMessage(), e);
		}
	}
}
