/*
 * Tests Azure AD sign-in against a local TDS server stub and a mock OAuth2 server. The mock
 * server's base URL goes into the AzureEndpoints.LOGIN_URL_KEY system property, so token requests
 * stay on localhost. Every connection uses AuthScheme=AzureAD. Each test then adds client
 * credentials, a ready token, or too little to get a token, and checks either that a query runs or
 * the error it gets.
 */
package CaltaRia;

import static org.junit.jupiter.api.Assertions.*;

import java.net.InetAddress;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;

import no.nav.security.mock.oauth2.MockOAuth2Server;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class AzureAdTest {

  static TdsServerStub server;
  static MockOAuth2Server oauth;
  static String url;

  @BeforeAll
  static void start() throws Exception {
    // Port 0 lets the stub take a free port, which getPort then reports for the URL.
    server = TdsServerStub.start(0, "test", "test");
    oauth = new MockOAuth2Server();
    oauth.start(InetAddress.getByName("127.0.0.1"), 0);
    // Must be set before any connection is opened; stop clears it so it does not carry into later
    // tests in the same JVM.
    System.setProperty(AzureEndpoints.LOGIN_URL_KEY, oauth.baseUrl().toString());
    url = "jdbc:azuresynapse:Server=127.0.0.1;Port=" + server.getPort() + ";Database=aadtest;AuthScheme=AzureAD";
  }

  @AfterAll
  static void stop() {
    System.clearProperty(AzureEndpoints.LOGIN_URL_KEY);
    oauth.shutdown();
    server.close();
  }

  /**
   * Runs one trivial query and checks that the integer result 2 comes back through getObject.
   */
  static void assertQueryRuns(Connection c) throws SQLException {
    ResultSet rs = c.createStatement().executeQuery("SELECT 1 + 1");
    assertTrue(rs.next());
    assertEquals(2, rs.getObject(1));
  }

  @Test
  void tokenFromTheOAuthServerAfterFedAuthInfo() throws Exception {
    try (Connection c = DriverManager.getConnection(url + ";OAuthClientId=app;OAuthClientSecret=secret")) {
      assertQueryRuns(c);
    }
    // The tenant and the SPN are the ones the server named.
    okhttp3.mockwebserver.RecordedRequest request = oauth.takeRequest(5, java.util.concurrent.TimeUnit.SECONDS);
    assertEquals("/common/oauth2/v2.0/token", request.getPath());
    // The form-encoded scope is the database.windows.net .default scope, URL-escaped in the
    // request body.
    assertTrue(request.getBody().readUtf8().contains("scope=https%3A%2F%2Fdatabase.windows.net%2F.default"));
  }

  @Test
  void givenTokenGoesInLogin7() throws Exception {
    // The token is handed in the URL, so this checks only that the query runs with it.
    try (Connection c = DriverManager.getConnection(url + ";OAuthAccessToken=eyI1mDSzKdCSU6QfsS.e30.c2ln")) {
      assertQueryRuns(c);
    }
  }

  @Test
  void errorWhenNoTokenCanBeHad() {
    // A client id with no secret makes the token request fail, and the driver reports the token
    // endpoint URL and the server's invalid_client error.
    SQLException e = assertThrows(SQLException.class, () -> DriverManager.getConnection(url + ";OAuthClientId=app"));
    assertTrue(e.getMessage().startsWith("No Azure AD access token from " + oauth.baseUrl() + "common/oauth2/v2.0/token"), e.getMessage());
    assertTrue(e.getMessage().contains("invalid_client"), e.getMessage());
  }
}
