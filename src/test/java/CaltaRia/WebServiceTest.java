package CaltaRia;

import static org.junit.jupiter.api.Assertions.*;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.eclipse.jetty.server.Server;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The web start over HTTP: scripts of examples/ served by Jetty on 127.0.0.1. */
public class WebServiceTest
{
	static Server server;
	static String base;
	static HttpClient client = HttpClient.newHttpClient();

	@BeforeAll
	static void start() throws Exception
	{
		server = ScriptServlet.start("examples", 0);
		base = "http://127.0.0.1:" + server.getURI().getPort();
	}

	@AfterAll
	static void stop() throws Exception
	{
		server.stop();
	}

	static HttpResponse<String> send(HttpRequest.Builder request) throws Exception
	{
		return client.send(request.build(), HttpResponse.BodyHandlers.ofString());
	}

	static HttpResponse<String> get(String path) throws Exception
	{
		return send(HttpRequest.newBuilder(URI.create(base + path)));
	}

	@Test
	void scriptAnswersWithItsInput() throws Exception
	{
		HttpResponse<String> r = get("/hello.rsb?name=Ada&count=3");
		assertEquals(200, r.statusCode());
		assertTrue(r.body().contains("Hello, Ada!"), r.body());
		assertEquals(404, get("/missing.rsb").statusCode());
	}
}
