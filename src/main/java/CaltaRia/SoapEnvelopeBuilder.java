/*
 * Collects namespaces, header entries and body entries and writes them as a SOAP envelope through
 * an XmlBuilder. While reading responses, it turns a fault element into an error. Headers and body
 * entries are kept in parallel name and value vectors and emitted in the order they were added.
 */
package CaltaRia;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class SoapEnvelopeBuilder extends XmlResponseReader
{
	private Vector headerNames = new Vector();
	private Vector headerValues = new Vector();	
	private Vector bodyNames = new Vector();
	private Vector bodyValues = new Vector();
	private Hashtable namespaces = new Hashtable();
	private XmlBuilder builder = new XmlBuilder();
	
	public SoapEnvelopeBuilder(ProcessContext context) throws FeedException
	{
		super(context);
	}
	
	public void addDefaultNamespaces()
	{
		namespaces.put("xmlns:soap", "http://schemas.xmlsoap.org/soap/envelope/");
	}
	
	public String buildEnvelope() throws FeedException
	{
		String name;
		// This runs on every build and overwrites any caller-supplied xmlns:soap. Namespace
		// attributes come out in Hashtable order, which is unspecified.
		addDefaultNamespaces();
		Enumeration e = namespaces.keys();
		while(e.hasMoreElements())
		{
			name = (String)e.nextElement();
			builder.set("soap:Envelope@" + name, (String)namespaces.get(name));
		}
		
		for(int i = 0; i < headerNames.size(); i++)
		{
			// Each name is a path under soap:Header: name auth with value x sets
			// soap:Envelope/soap:Header/auth to x.
			builder.set("soap:Envelope/soap:Header/" + (String)headerNames.get(i), (String)headerValues.get(i));
		}
		
		for(int i = 0; i < bodyNames.size(); i++)
		{
			builder.set("soap:Envelope/soap:Body/" + (String)bodyNames.get(i), (String)bodyValues.get(i));
		}
		
		return this.builder.toString();
	}
	
	public void addNamespace(String name, String value)
	{
		// Adding a name twice replaces its earlier value.
		namespaces.put(name, value);
	}
	
	public void addHeader(String name, String value)
	{
		headerNames.add(name);
		headerValues.add(value);
	}
	
	public void addBodyElement(String name, String value)
	{
		bodyNames.add(name);
		bodyValues.add(value);
	}
	
	public void writeElement(String name, Hashtable attributes, String path, boolean cleanup) throws FeedException
	{
		if(Platform.isEmpty(path))
		{
			// An empty path reads from /Envelope.
			path = "/Envelope";
		}
		read(name, attributes, path, cleanup);
	}
	
	@Override
	public void recordFault(String faultString)
	{
		// Only the first error is kept; once one is set, later faults return before reaching the
		// superclass.
		if(error != null)
		{
			return;
		}
		
		try
		{	
			// A fault element in the response is turned into an error.
			if(currentPath.toString().toLowerCase().contains("/soap:fault/"))
			{
				this.error = new FaultException("SOAP Fault: " + faultString);
			}
		}
		catch(Exception exc)
		{
			this.error = exc;
		}
		
		// Runs whether or not a fault was recorded here.
		super.recordFault(faultString);
	}
}
