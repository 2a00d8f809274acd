/*
 * Serves a copy of examples/web from a temporary folder through Jetty on a port the system picks,
 * and sends real HTTP requests to it. Scripts, the OData-style api.rsc service, authentication,
 * caching and CORS are all checked against these responses. The server, folder and client are
 * shared by all tests of the class. Tests that add People rows delete them again, so the count
 * stays 3 whatever the test order.
 */
package CaltaRia;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import org.eclipse.jetty.server.Server;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The web start over HTTP: a copy of examples/web served by Jetty on 127.0.0.1. */
public class WebServiceTest
{
	@TempDir
	static Path folder;
	static Server server;
	static String base;
	static HttpClient client = HttpClient.newHttpClient();

	@BeforeAll
	static void start() throws Exception
	{
		// Resolved against the working directory, so the tests must run from the project root;
		// only the entries directly inside examples/web are copied.
		for (File file : new File("examples/web").listFiles()) {
			Files.copy(file.toPath(), folder.resolve(file.getName()), StandardCopyOption.REPLACE_EXISTING);
		}
		// Port 0 lets Jetty pick one; the real port is read back from the server URI to build
		// `base`.
		server = ScriptServlet.start(folder.toString(), 0);
		base = "http://127.0.0.1:" + server.getURI().getPort();
	}

	@AfterAll
	static void stop() throws Exception
	{
		server.stop();
	}

	/**
	 * `headers` holds name, value pairs in turn; a null body sends none.
	 */
	static HttpResponse<String> send(String method, String path, String body, String... headers) throws Exception
	{
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(base + path))
			.method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
		if (headers.length > 0) {
			request.headers(headers);
		}
		return client.send(request.build(), HttpResponse.BodyHandlers.ofString());
	}

	static HttpResponse<String> get(String path) throws Exception
	{
		return send("GET", path, null);
	}

	@Test
	void scriptAnswersWithItsInput() throws Exception
	{
		// The script echoes its input; an unknown script gives 404.
		HttpResponse<String> r = get("/greet.rsb?name=Ada");
		assertEquals(200, r.statusCode());
		assertTrue(r.body().contains("<rsb:name>Ada</rsb:name>"), r.body());
		assertEquals(404, get("/missing.rsb").statusCode());
	}

	@Test
	void serviceDocumentMetadataAndOpenApi() throws Exception
	{
		// The service document is JSON by default, or Atom with $format=atom. $metadata describes
		// keys, types and sets. $swagger gives Swagger 2.0, or OpenAPI 3.0.0 with ver=3.
		HttpResponse<String> json = get("/api.rsc/");
		assertEquals("application/json;charset=utf-8", json.headers().firstValue("Content-Type").get());
		assertEquals("4.0;", json.headers().firstValue("OData-Version").get());
		assertTrue(json.body().contains("{\"name\": \"People\", \"kind\": \"EntitySet\", \"url\": \"People\"}"), json.body());
		HttpResponse<String> atom = get("/api.rsc/?$format=atom");
		assertTrue(atom.body().contains("<collection href=\"People\"><atom:title>People</atom:title></collection>"), atom.body());
		HttpResponse<String> metadata = get("/api.rsc/$metadata");
		assertTrue(metadata.body().contains("<Key><PropertyRef Name=\"id\"/></Key>"), metadata.body());
		assertTrue(metadata.body().contains("<Property Name=\"age\" Type=\"Edm.Int32\" Nullable=\"true\"/>"), metadata.body());
		assertTrue(metadata.body().contains("<EntitySet Name=\"People\" EntityType=\"AcmeDBSchema.People\"/>"), metadata.body());
		HttpResponse<String> swagger = get("/api.rsc/$swagger");
		assertTrue(swagger.body().startsWith("{\"swagger\": \"2.0\""), swagger.body());
		assertTrue(swagger.body().contains("\"/People(id={id})\": {\"get\""), swagger.body());
		assertTrue(swagger.body().contains("\"People\": {\"type\": \"object\", \"properties\": {\"id\": {\"type\": \"integer\"}"), swagger.body());
		HttpResponse<String> oas = get("/api.rsc/$swagger?ver=3");
		assertTrue(oas.body().startsWith("{\"openapi\": \"3.0.0\""), oas.body());
		assertTrue(oas.body().contains("\"/Greet\": {\"post\""), oas.body());
	}

	@Test
	void entityReads() throws Exception
	{
		// The filter matches two rows, so $count reports 2 even though $top=1 returns only the
		// first match; Grace must not appear.
		HttpResponse<String> set = get("/api.rsc/People?$top=1&$filter=age%20gt%2040&$count=true");
		assertTrue(set.body().contains("\"@odata.count\": 2"), set.body());
		assertTrue(set.body().contains("\"name\": \"Alan\""), set.body());
		assertFalse(set.body().contains("Grace"), set.body());
		HttpResponse<String> one = get("/api.rsc/People(3)?$select=name");
		assertTrue(one.body().startsWith("{\"@odata.context\": \"" + base + "/api.rsc/$metadata#People/$entity\""), one.body());
		assertTrue(one.body().contains("\"name\": \"Grace\"}"), one.body());
		// The service's request-log callback prints to System.out, so it is captured here and
		// restored in `finally`.
		java.io.PrintStream out = System.out;
		java.io.ByteArrayOutputStream log = new java.io.ByteArrayOutputStream();
		System.setOut(new java.io.PrintStream(log, true));
		try {
			assertEquals("3", send("GET", "/api.rsc/People/$count", null, "X-Forwarded-For", "203.0.113.7, 198.51.100.2").body());
		} finally {
			System.setOut(out);
		}
		// the request log item the service hands to its callback
		assertTrue(log.toString().matches("(?s)api status=SUCCESS .*method=GET table=People .*remoteip=198\\.51\\.100\\.2 .*time=\\d+ .*"), log.toString());
		// the access-log record of each request, the forwarded address from HTTPForwardedHeader of the settings
		java.util.Vector records = ((DefaultProcessContext) new ScriptServlet.WebSession(folder.toString()).getEngine()).getRequestInfo().session.getCache().getRecords(Session.ACCESS_LOG_KEY);
		// A new WebSession on the same folder reads the access-log records cache; its last record
		// is the $count request just sent.
		ItemNode record = (ItemNode) records.lastElement();
		assertEquals("GET 198.51.100.2 api.rsc " + base + "/api.rsc/People/$count", record.getValue("method") + " " + record.getValue("remoteip") + " " + record.getValue("script") + " " + record.getValue("url"));
		assertEquals("Ada", get("/api.rsc/People(1)/name/$value").body());
		HttpResponse<String> atom = get("/api.rsc/People(1)?$format=atom");
		assertTrue(atom.body().contains("<d:age m:type=\"Int32\">36</d:age>"), atom.body());
		assertTrue(atom.body().matches("(?s)<\\?xml[^>]*>\\s*<entry .*"), atom.body()); // a read by key answers one entry
		// the feed is well-formed XML, its info block included
		javax.xml.parsers.DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new org.xml.sax.InputSource(new java.io.StringReader(get("/api.rsc/People?$format=atom").body())));
		// Without $value a property comes back as JSON with its context URL.
		assertEquals("{\"@odata.context\":\"" + base + "/api.rsc/$metadata#People(1)/name\",\"value\":\"Ada\"}", get("/api.rsc/People(1)/name").body());
		// api2.rsc is api.rsc with a default version of 2.0 inserted before the defaultformat
		// input; the same property then comes back as a bare object. This depends on that exact
		// text being present in api.rsc.
		Files.write(folder.resolve("api2.rsc"), new String(Files.readAllBytes(folder.resolve("api.rsc")), "UTF-8")
			.replace("<input name=\"ds:defaultformat\"", "<input name=\"ds:defaultversion\" default=\"2.0\"/><input name=\"ds:defaultformat\"").getBytes("UTF-8"));
		assertEquals("{\"name\":\"Ada\"}", get("/api2.rsc/People(1)/name").body());
	}

	@Test
	void postDeleteAndAction() throws Exception
	{
		// The new row 7 is readable after the POST. After its DELETE (204), a second DELETE and a
		// GET give 404, and so does a DELETE of the whole set. The count back at 3 shows the
		// shared data is restored.
		HttpResponse<String> post = send("POST", "/api.rsc/People", "{\"id\": 7, \"name\": \"Edsger\", \"age\": 72}", "Content-Type", "application/json");
		assertEquals(200, post.statusCode());
		assertTrue(post.body().contains("\"name\": \"Edsger\""), post.body());
		assertTrue(get("/api.rsc/People(7)").body().contains("\"age\": 72"));
		assertEquals(204, send("DELETE", "/api.rsc/People(7)", null).statusCode());
		HttpResponse<String> gone = send("DELETE", "/api.rsc/People(7)", null);
		assertEquals(404, gone.statusCode());
		assertEquals(404, get("/api.rsc/People(7)").statusCode());
		assertEquals(404, send("DELETE", "/api.rsc/People", null).statusCode());
		assertEquals("3", get("/api.rsc/People/$count").body());
		assertTrue(gone.body().contains("Resource not found for the segment"), gone.body());
		// an action answers a POST only
		assertTrue(send("POST", "/api.rsc/Greet?name=Ada", null).body().contains("\"name\": \"Ada\"}"));
		assertEquals(400, get("/api.rsc/Greet?name=Ada").statusCode());
	}

	@Test
	void postOfAnAtomEntry() throws Exception
	{
		// An Atom entry carrying the properties in the data services namespaces; row 20 is created
		// and then deleted to keep the data unchanged.
		String entry = "<entry xmlns=\"http://www.w3.org/2005/Atom\" xmlns:d=\"http://schemas.microsoft.com/ado/2007/08/dataservices\" xmlns:m=\"http://schemas.microsoft.com/ado/2007/08/dataservices/metadata\">"
			+ "<content type=\"application/xml\"><m:properties><d:id>20</d:id><d:name>Barbara</d:name></m:properties></content></entry>";
		assertEquals(200, send("POST", "/api.rsc/People", entry, "Content-Type", "application/atom+xml").statusCode());
		assertTrue(get("/api.rsc/People(20)").body().contains("\"name\": \"Barbara\""));
		assertEquals(204, send("DELETE", "/api.rsc/People(20)", null).statusCode());
	}

	@Test
	void postOfAnExistingKeyIsRefused() throws Exception
	{
		// A POST with an existing key is refused with 400 and a message naming the key, and the
		// row count is left at 3.
		HttpResponse<String> r = send("POST", "/api.rsc/People", "{\"id\": 1, \"name\": \"Ada\"}", "Content-Type", "application/json");
		assertEquals(400, r.statusCode());
		assertTrue(r.body().contains("\"message\": \"An entity with the key '1' already exists.\""), r.body());
		assertEquals("3", get("/api.rsc/People/$count").body());
	}

	@Test
	void badFormatGivesTheErrorBody() throws Exception
	{
		// Only json and atom are accepted for $format.
		HttpResponse<String> r = get("/api.rsc/People?$format=xml");
		assertEquals(400, r.statusCode());
		assertTrue(r.body().contains("\"code\": \"dataservices\", \"message\": \"Invalid $format query option - the only acceptable values are \\\"json\\\" and \\\"atom\\\".\""), r.body());
	}

	@Test
	void restrictedScriptWithoutAndWithCredentials() throws Exception
	{
		// Without credentials the answer is 401 with a Basic challenge. The token header or the
		// admin's Basic login gets the page. The guest login is authenticated but refused with
		// 403.
		HttpResponse<String> none = get("/secret.rsb");
		assertEquals(401, none.statusCode());
		assertEquals("Basic realm=\"Acme Portal\"", none.headers().firstValue("WWW-Authenticate").get());
		assertEquals("The secret is 42.", send("GET", "/secret.rsb", null, "x-authtoken", "s3cret").body());
		String admin = "Basic " + java.util.Base64.getEncoder().encodeToString("admin:admin-pw".getBytes());
		assertEquals("The secret is 42.", send("GET", "/secret.rsb", null, "Authorization", admin).body());
		String guest = "Basic " + java.util.Base64.getEncoder().encodeToString("guest:guest-pw".getBytes());
		assertEquals(403, send("GET", "/secret.rsb", null, "Authorization", guest).statusCode());
	}

	@Test
	void pageWithACacheServesItsRowsFromTheFolder() throws Exception
	{
		// The script caches its pushed rows in cached.cache for a duration of 5. It is dated two
		// minutes back, before the cache file the first request writes. The second request with
		// other names still returns a and not c, showing it was answered from the cache file.
		Files.write(folder.resolve("cached.rsb"), "<rsb:script><rsb:cache file=\"cached.cache\" duration=\"5\"/><rsb:enum list=\"[names]\" separator=\",\"><rsb:push/></rsb:enum></rsb:script>".getBytes("UTF-8"));
		folder.resolve("cached.rsb").toFile().setLastModified(System.currentTimeMillis() - 120000L);
		assertTrue(get("/cached.rsb?names=a,b").body().contains("<_value>b</_value>"));
		String body = get("/cached.rsb?names=c,d").body();
		assertTrue(body.contains("<_value>a</_value>") && !body.contains("<_value>c</_value>"), body);
		assertTrue(folder.resolve("cached.cache").toFile().isFile());
	}

	@Test
	void corsPreflight() throws Exception
	{
		// A preflight from an allowed origin echoes that origin, lists the allowed methods and a
		// max age of 600, and has an empty body; an origin not allowed gets 403.
		HttpResponse<String> r = send("OPTIONS", "/api.rsc/People", null, "Origin", "http://app.example", "Access-Control-Request-Method", "POST");
		assertEquals(200, r.statusCode());
		assertEquals("http://app.example", r.headers().firstValue("Access-Control-Allow-Origin").get());
		assertEquals("GET,POST,PUT,PATCH,DELETE,OPTIONS", r.headers().firstValue("Access-Control-Allow-Methods").get());
		assertEquals("600", r.headers().firstValue("Access-Control-Max-Age").get());
		assertEquals("", r.body());
		assertEquals(403, send("OPTIONS", "/api.rsc/People", null, "Origin", "http://evil.example").statusCode());
	}
}
