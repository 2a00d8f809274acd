/*
 * Exercises SoapEnvelopeBuilder in two ways, building a request envelope and turning a response
 * body into rows, and checks JsonBuilder's output for nested scopes. operation() gives each
 * builder a fresh context. Its response handler copies every row it receives into the shared
 * static list, which operation() empties first.
 */
package CaltaRia;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Vector;

import org.junit.jupiter.api.Test;

/** SOAP envelopes (SoapEnvelopeBuilder) and JSON text (JsonBuilder). */
public class SoapJsonTest
{
	static final Vector<ItemNode> rows = new Vector<ItemNode>();

	static ProcessContext operation()
	{
		rows.clear();
		return new ScriptOperations(new ScriptContext(null, null, null, null), new LogRequestCallback(new ItemNode()),
			new LogRequestCallback(new ItemNode()), new LogRequestCallback(new ItemNode()), new ResponseHandler() {
				public void onResponse(ScriptContext context, ItemNode row) { rows.add(ItemNode.copyOf(row, true)); }
			});
	}

	@Test
	void soapEnvelopeAndResponse() throws Exception
	{
		SoapEnvelopeBuilder soap = new SoapEnvelopeBuilder(operation());
		soap.addHeader("m:Auth", "t0ken");
		// The slash-separated path nests Item inside GetPrice, and the ampersand in the text is
		// escaped as &amp;.
		soap.addBodyElement("m:GetPrice/m:Item", "Apples & Pears");
		soap.addNamespace("xmlns:m", "http://example.org/stock");
		String envelope = soap.buildEnvelope();
		assertTrue(envelope.contains("xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\""), envelope);
		assertTrue(envelope.endsWith("><soap:Header><m:Auth>t0ken</m:Auth></soap:Header><soap:Body><m:GetPrice><m:Item>Apples &amp; Pears</m:Item></m:GetPrice></soap:Body></soap:Envelope>"), envelope);
		assertEquals(envelope, soap.buildEnvelope()); // built again, its attributes are not doubled

		String ns = "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:m=\"http://example.org/stock\"><soap:Body>";
		// Reading from /Envelope/Body with true yields one row for GetPriceResponse, whose child
		// elements become values under their local names, without the m: prefix.
		soap.writeElement(ns + "<m:GetPriceResponse><m:Price>1.90</m:Price><m:Currency>EUR</m:Currency></m:GetPriceResponse></soap:Body></soap:Envelope>", null, "/Envelope/Body", true);
		assertEquals(1, rows.size());
		assertEquals("1.90", rows.get(0).getValue("Price"));
		assertEquals("EUR", rows.get(0).getValue("Currency"));

		SoapEnvelopeBuilder fault = new SoapEnvelopeBuilder(operation());
		// A Fault in the body throws FaultException carrying the faultcode, and no row reaches the
		// handler.
		FaultException e = assertThrows(FaultException.class, () -> fault.writeElement(ns
			+ "<soap:Fault><faultcode>soap:Server</faultcode><faultstring>Not in stock</faultstring></soap:Fault></soap:Body></soap:Envelope>", null, "/Envelope/Body", true));
		assertEquals("SOAP Fault: soap:Server", e.getMessage());
		assertTrue(rows.isEmpty());
	}

	@Test
	void jsonTextFromNestedScopes() throws Exception
	{
		JsonBuilder json = new JsonBuilder("person", false);
		// Here openArray on the root name and openObject on languages produce an object that holds
		// an array.
		json.openArray("person");
		json.addEntry("name", "Ada \"Countess\"");
		json.openObject("languages");
		// An entry with an empty name becomes an array element; the quotes in the earlier value
		// are escaped with backslashes.
		json.addEntry("", "Analytical Engine");
		json.endScope();
		json.end();
		json.finish();
		assertEquals("{\"name\":\"Ada \\\"Countess\\\"\",\"languages\":[\"Analytical Engine\"]}", json.toString());
		assertEquals(JsonBuilder.KIND_MIXED, json.getKind());

		JsonBuilder empty = new JsonBuilder("list", true);
		empty.openObject("list");
		// A scope that is opened and finished with no entries writes nothing at all, not even
		// braces.
		empty.finish();
		assertEquals("", empty.toString());

		JsonBuilder open = new JsonBuilder("a", true);
		open.openArray("a");
		open.openArray("b");
		// Two arrays are opened and none is closed, so finish refuses the unbalanced scopes with
		// ExecException.
		assertThrows(ExecException.class, () -> open.finish());
	}
}
