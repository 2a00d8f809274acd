/*
 * Starts an in-process TDS server stub on a free port and opens pooled JDBC connections to it,
 * telling physical sessions apart by the value of SELECT SESSION_ID(). The tests check that closed
 * connections are reused and that a busy one is not shared. They also check that pools are split
 * by connection settings, that a broken session is dropped instead of being given back, and that
 * clearIdle empties a pool.
 */
package CaltaRia;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Field;
import java.net.Socket;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class PoolingTest {

  static TdsServerStub server;
  static String url;

  @BeforeAll
  static void start() throws Exception {
    server = TdsServerStub.start(0, "test", "test");
    // The password is left off so each test can add its own, since a different password makes a
    // different pool.
    url = "jdbc:azuresynapse:Server=127.0.0.1;Port=" + server.getPort() + ";User=test;Database=pooltest;UseConnectionPooling=true";
  }

  @AfterAll
  static void stop() {
    server.close();
  }

  /**
   * Equal results from two connections mean they ran on the same physical session.
   */
  static Object sessionId(Connection c) throws SQLException {
    ResultSet rs = c.createStatement().executeQuery("SELECT SESSION_ID()");
    assertTrue(rs.next());
    return rs.getObject(1);
  }

  @Test
  void pooledConnectionsReuseOnePhysicalConnection() throws Exception {
    Connection first = DriverManager.getConnection(url + ";Password=test");
    Object id = sessionId(first);
    first.close();
    Connection second = DriverManager.getConnection(url + ";Password=test");
    // The first connection was closed, so its session went back to the pool and is handed out
    // again.
    assertEquals(id, sessionId(second));
    // While the second is in use, another connection opens a session of its own.
    Connection third = DriverManager.getConnection(url + ";Password=test");
    assertNotEquals(id, sessionId(third));
    second.close();
    third.close();

    String key = SynapseConnection.poolKey(SynapseDriver.parse(url + ";Password=test", null));
    // Both closed connections are idle and none is in use, so the pool for this key holds two in
    // all. The key is built from the same parsed URL, password included.
    assertEquals("2", ConnectionPoolManager.getInstance().getStats(key).get("idlecount"));
    assertEquals("2", ConnectionPoolManager.getInstance().getStats(key).get("totalcount"));

    // Another password is another pool: it does not get the pooled sessions.
    SQLException e = assertThrows(SQLException.class, () -> DriverManager.getConnection(url + ";Password=wrong"));
    assertTrue(e.getMessage().contains("Login failed"));
  }

  @Test
  void aSessionThatLostTheServerIsNotGivenBack() throws Exception {
    // A different database gives this test its own pool, so the idle sessions left by other tests
    // can't hide the result.
    String own = url + ";Password=test;Database=pooltest2";
    Connection lost = DriverManager.getConnection(own);
    // Reflection reaches the session's socket so its output side can be shut down, which breaks
    // the session without the pool knowing.
    Field socket = SynapseSession.class.getDeclaredField("socket");
    socket.setAccessible(true);
    ((Socket) socket.get(((SynapseConnection) lost).session)).shutdownOutput();
    assertThrows(SQLException.class, () -> sessionId(lost));
    lost.close();
    // Had the broken session been given back on close, this connection would get it and the query
    // would fail.
    Connection next = DriverManager.getConnection(own);
    assertNotNull(sessionId(next));
    next.close();
  }

  @Test
  void idleConnectionsAreClearedAfterTheTimeout() throws Exception {
    // Given 0 as shown, clearIdle removes the idle connection right away instead of after a delay.
    ConnectionPool pool = new ConnectionPool("key", 0, 10);
    PooledConnection connection = pool.take();
    connection.session = new SynapseSession(SynapseDriver.parse(url + ";Password=test", null));
    pool.giveBack(connection);
    assertEquals(1, pool.getIdleCount());
    pool.clearIdle();
    assertEquals(0, pool.getIdleCount());
    assertEquals(0, pool.getTotalCount());
    // Clearing also drops the pooled connection's session reference, and the total count falls
    // with the idle count.
    assertNull(connection.session);
  }
}
