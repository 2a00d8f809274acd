/*
 * End-to-end tests of the JDBC driver against TdsServerStub, a local server started on a free port
 * with user and password test. Connections use jdbc:azuresynapse URLs with semicolon-separated
 * properties. The tests cover type mapping and getter conversions, several results from one
 * execute, open results alongside other statements and the MaxPacketsToBuffer limit, values spread
 * over many packets, server and login errors, the driver's property list, and masking in the log.
 */
package CaltaRia;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.Date;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class DriverTest {

  static TdsServerStub server;
  static String url;

  @BeforeAll
  static void start() throws Exception {
    server = TdsServerStub.start(0, "test", "test");
    // The password is left out so each test can add it to the URL or pass it to getConnection.
    url = "jdbc:azuresynapse:Server=127.0.0.1;Port=" + server.getPort() + ";User=test;Database=drivertest";
  }

  @AfterAll
  static void stop() {
    server.close();
  }

  @Test
  void queryReadsRowsAndTypes() throws Exception {
    try (Connection c = DriverManager.getConnection(url + ";Password=test")) {
      Statement s = c.createStatement();
      s.executeUpdate("CREATE TABLE items(id INT, name VARCHAR(20), price DECIMAL(10,2), added DATETIME)");
      // One INSERT of two rows reports an update count of 2.
      assertEquals(2, s.executeUpdate("INSERT INTO items VALUES (1, 'pen', 1.50, '2024-01-02 03:04:05'), (2, NULL, NULL, NULL)"));
      ResultSet rs = s.executeQuery("SELECT * FROM items ORDER BY id");
      ResultSetMetaData md = rs.getMetaData();
      assertEquals(4, md.getColumnCount());
      // Unquoted names come back in upper case, yet getObject("name") still finds the column, so
      // label lookup ignores case.
      assertEquals("NAME", md.getColumnName(2));
      assertEquals(Types.INTEGER, md.getColumnType(1));
      assertEquals(Types.VARCHAR, md.getColumnType(2));
      assertEquals(Types.DECIMAL, md.getColumnType(3));
      // DECIMAL(10,2) keeps scale 2, so the value comes back as BigDecimal 1.50; BigDecimal.equals
      // would reject 1.5.
      assertEquals(2, md.getScale(3));
      assertEquals(Types.TIMESTAMP, md.getColumnType(4));
      assertTrue(rs.next());
      assertEquals(1, rs.getObject(1));
      assertEquals("pen", rs.getObject("name"));
      assertEquals(new BigDecimal("1.50"), rs.getObject(3));
      assertEquals(Timestamp.valueOf("2024-01-02 03:04:05"), rs.getObject(4));
      assertTrue(rs.next());
      assertEquals(2, rs.getObject(1));
      assertNull(rs.getObject(2));
      // getObject returns null for SQL NULL, and wasNull confirms the last read was NULL.
      assertTrue(rs.wasNull());
      assertNull(rs.getObject(3));
      assertNull(rs.getObject(4));
      assertFalse(rs.next());
    }
  }

  @Test
  void typedGettersConvertTheValues() throws Exception {
    try (Connection c = DriverManager.getConnection(url + ";Password=test")) {
      // getCatalog returns the Database property as written, in lower case.
      assertEquals("drivertest", c.getCatalog());
      Statement s = c.createStatement();
      s.executeUpdate("CREATE TABLE kinds(big BIGINT, dbl DOUBLE, small SMALLINT, flag BIT, text VARCHAR(10), bin VARBINARY(4), born DATE, moment TIME, stamp DATETIME)");
      s.executeUpdate("INSERT INTO kinds VALUES (9000000000, 2.5, 7, TRUE, 'true', X'0102', '2024-01-02', '03:04:05', '2024-01-02 03:04:05'), (NULL, NULL, NULL, NULL, '12', NULL, NULL, NULL, NULL)");
      // NULLS LAST puts the 9000000000 row first.
      ResultSet rs = s.executeQuery("SELECT * FROM kinds ORDER BY big NULLS LAST");
      assertTrue(rs.next());
      // 9000000000 is above Integer.MAX_VALUE (2147483647), so BIGINT must be read as a long.
      assertEquals(9000000000L, rs.getLong("big"));
      assertEquals(2.5, rs.getDouble(2));
      assertEquals(2.5f, rs.getFloat(2));
      // The double 2.5 becomes BigDecimal 2.5 with scale 1, not 2.50.
      assertEquals(new BigDecimal("2.5"), rs.getBigDecimal(2));
      assertEquals((short) 7, rs.getShort(3));
      assertEquals((byte) 7, rs.getByte("small"));
      assertTrue(rs.getBoolean(4));
      // The text 'true' converts to boolean true.
      assertTrue(rs.getBoolean("text"));
      assertArrayEquals(new byte[] { 1, 2 }, rs.getBytes(6));
      assertEquals(Date.valueOf("2024-01-02"), rs.getDate(7));
      assertEquals(Time.valueOf("03:04:05"), rs.getTime(8));
      assertEquals(Timestamp.valueOf("2024-01-02 03:04:05"), rs.getTimestamp("stamp"));
      // A DATETIME can be read as its date part or its time part, and a DATE as a timestamp at
      // midnight.
      assertEquals(Date.valueOf("2024-01-02"), rs.getDate(9));
      assertEquals(Time.valueOf("03:04:05"), rs.getTime(9));
      assertEquals(Timestamp.valueOf("2024-01-02 00:00:00"), rs.getTimestamp(7));
      // Text that is not a number fails with SQLState 22018, invalid character value for cast.
      // Text that is not a datetime fails with 22007, invalid datetime format.
      assertEquals("22018", assertThrows(SQLException.class, () -> rs.getLong(5)).getSQLState());
      assertEquals("22018", assertThrows(SQLException.class, () -> rs.getBytes(5)).getSQLState());
      assertEquals("22007", assertThrows(SQLException.class, () -> rs.getTimestamp(5)).getSQLState());
      assertTrue(rs.next());
      // Primitive getters give 0 or false for SQL NULL, so wasNull is what tells NULL from a real
      // 0.
      assertEquals(0L, rs.getLong(1));
      assertTrue(rs.wasNull());
      // The text '12' parses to short 12, and wasNull goes back to false after a non-null read.
      assertEquals(12, rs.getShort(5));
      assertFalse(rs.wasNull());
      assertEquals(0.0, rs.getDouble(2));
      assertFalse(rs.getBoolean(4));
      assertNull(rs.getBigDecimal(2));
      assertNull(rs.getBytes(6));
      assertNull(rs.getDate(7));
      assertNull(rs.getTime(8));
      // Object getters such as getTimestamp return null for SQL NULL rather than a default.
      assertNull(rs.getTimestamp(9));
      assertTrue(rs.wasNull());
    }
  }

  @Test
  void getMoreResultsHandsOnTheLaterResults() throws Exception {
    try (Connection c = DriverManager.getConnection(url + ";Password=test")) {
      Statement s = c.createStatement();
      // The first statement returns 300 rows, so nearly all of its rows are still unread when
      // getMoreResults is called.
      assertTrue(s.execute("SELECT X FROM SYSTEM_RANGE(1, 300); SELECT 'two' AS name, 2 AS n; SELECT 3"));
      ResultSet first = s.getResultSet();
      assertTrue(first.next());
      assertEquals(1, first.getInt(1));
      // The rest of the first result is skipped.
      assertTrue(s.getMoreResults());
      // getMoreResults closes the current result set, as JDBC's plain getMoreResults requires.
      assertTrue(first.isClosed());
      ResultSet second = s.getResultSet();
      assertEquals(2, second.getMetaData().getColumnCount());
      assertTrue(second.next());
      assertEquals("two", second.getString("name"));
      assertEquals(2, second.getInt(2));
      assertFalse(second.next());
      assertTrue(s.getMoreResults());
      assertTrue(s.getResultSet().next());
      assertEquals(3, s.getResultSet().getInt(1));
      assertFalse(s.getMoreResults());
      // With nothing left, getResultSet is null and getUpdateCount is -1, JDBC's sign that no
      // results remain.
      assertNull(s.getResultSet());
      assertEquals(-1, s.getUpdateCount());
      // An error of a later statement is raised when its result is reached.
      assertTrue(s.execute("SELECT 1; SELECT * FROM missing_table"));
      SQLException e = assertThrows(SQLException.class, s::getMoreResults);
      assertTrue(e.getMessage().contains("MISSING_TABLE"), e.getMessage());
      // The statement can still be used after that error.
      ResultSet rs = s.executeQuery("SELECT 4");
      assertTrue(rs.next());
      assertEquals(4, rs.getInt(1));
    }
  }

  @Test
  void anotherStatementLeavesAnOpenResultWhole() throws Exception {
    try (Connection c = DriverManager.getConnection(url + ";Password=test")) {
      // While this result still has unread rows, a second statement runs on the same connection,
      // so the driver must keep the rest of the first result for later.
      ResultSet open = c.createStatement().executeQuery("SELECT X, REPEAT('v', 40) FROM SYSTEM_RANGE(1, 300)");
      assertTrue(open.next());
      ResultSet other = c.createStatement().executeQuery("SELECT 5");
      assertTrue(other.next());
      assertEquals(5, other.getInt(1));
      int rows = 1;
      while (open.next())
        assertEquals(++rows, open.getInt(1));
      // All 300 rows arrive in order after the other query.
      assertEquals(300, rows);
    }
    // Past MaxPacketsToBuffer packets the next statement is refused, and the open result reads on.
    try (Connection c = DriverManager.getConnection(url + ";Password=test;MaxPacketsToBuffer=1")) {
      ResultSet open = c.createStatement().executeQuery("SELECT X, REPEAT('v', 40) FROM SYSTEM_RANGE(1, 300)");
      assertTrue(open.next());
      Statement s = c.createStatement();
      assertThrows(SQLException.class, () -> s.executeQuery("SELECT 5"));
      int rows = 1;
      while (open.next())
        assertEquals(++rows, open.getInt(1));
      assertEquals(300, rows);
      // Once the open result has been read to its end, the same statement can run the refused
      // query.
      ResultSet other = s.executeQuery("SELECT 5");
      assertTrue(other.next());
      assertEquals(5, other.getInt(1));
    }
  }

  @Test
  void longResultsSpanPackets() throws Exception {
    try (Connection c = DriverManager.getConnection(url + ";Password=test")) {
      Statement s = c.createStatement();
      s.executeUpdate("CREATE TABLE lines(id INT, body VARCHAR(100), note VARCHAR)");
      // INSERT from a SYSTEM_RANGE select reports 300 rows.
      assertEquals(300, s.executeUpdate("INSERT INTO lines SELECT X, CONCAT(REPEAT('v', 40), X), NULL FROM SYSTEM_RANGE(1, 300)"));
      // Row 150 gets a 5000-character value, which must come back whole even though it spans
      // packets.
      s.executeUpdate("UPDATE lines SET note = REPEAT('n', 5000) WHERE id = 150");
      ResultSet rs = s.executeQuery("SELECT * FROM lines ORDER BY id");
      int rows = 0;
      while (rs.next()) {
        rows++;
        assertEquals(rows, rs.getObject(1));
        assertEquals("v".repeat(40) + rows, rs.getString(2));
        // Every other row's note is NULL, so getObject gives null.
        assertEquals(rows == 150 ? "n".repeat(5000) : null, rs.getObject(3));
      }
      assertEquals(300, rows);
    }
  }

  @Test
  void wrongPasswordGivesTheServersLoginError() {
    SQLException e = assertThrows(SQLException.class, () -> DriverManager.getConnection(url + ";Password=wrong"));
    // The server's message and error number 18456, SQL Server's number for a failed login, are
    // passed through unchanged.
    assertEquals("Login failed for user 'test'.", e.getMessage());
    assertEquals(18456, e.getErrorCode());
  }

  @Test
  void serverErrorIsAnSQLException() throws Exception {
    // User and password can come as getConnection arguments instead of URL properties.
    try (Connection c = DriverManager.getConnection(url, "test", "test")) {
      Statement s = c.createStatement();
      SQLException e = assertThrows(SQLException.class, () -> s.executeQuery("SELECT * FROM missing_table"));
      assertTrue(e.getMessage().contains("MISSING_TABLE"), e.getMessage());
      // The session goes on after the error.
      ResultSet rs = s.executeQuery("SELECT 7");
      assertTrue(rs.next());
      assertEquals(7, rs.getObject(1));
    }
  }

  @Test
  void propertyInfoComesFromThePropertyList() throws Exception {
    DriverPropertyInfo[] infos = DriverManager.getDriver(url).getPropertyInfo(url + ";TIMEOUT=30;Database=\"books;old\"", new Properties());
    // There is one entry for every known property, 55 in all, whether or not the URL sets it.
    // AuthScheme comes first, with its default Password, its three choices, and marked as
    // required.
    assertEquals(55, infos.length);
    assertEquals("AuthScheme", infos[0].name);
    assertEquals("Password", infos[0].value);
    assertArrayEquals(new String[] { "Password", "AzureAD", "AzureMSI" }, infos[0].choices);
    assertTrue(infos[0].required);
    DriverPropertyInfo timeout = null;
    for (DriverPropertyInfo info : infos)
      if (info.name.equals("Timeout"))
        timeout = info;
    // The key was written as TIMEOUT but is reported as Timeout, so property names match
    // regardless of case.
    assertEquals("30", timeout.value);
    // A quoted value may hold a semicolon.
    String database = null;
    for (DriverPropertyInfo info : infos)
      if (info.name.equals("Database"))
        database = info.value;
    assertEquals("books;old", database);
    assertEquals(21, DriverManager.getDriver(url).getMajorVersion());
    // The table types its properties: Timeout is an int.
    assertThrows(SQLException.class, () -> DriverManager.getDriver(url).getPropertyInfo(url + ";Timeout=soon", null));
  }

  @Test
  void logMasksPasswordsAndShowsFipsMode() throws Exception {
    File log = File.createTempFile("driver", ".log");
    // Must come before the connection so that the FIPS line is written to its log.
    DriverInfo.enableFipsCompliance();
    // Logfile sends the connection's log to the temp file; the connection is closed at once
    // because only the log is checked.
    DriverManager.getConnection(url + ";Password=test;OAuthClientSecret=s3cr3t;Logfile=" + log).close();
    String text = new String(Files.readAllBytes(log.toPath()));
    log.delete();
    // Both secrets appear as eight asterisks, and the clear secret value never appears.
    assertTrue(text.contains("Password=********"), text);
    assertTrue(text.contains("OAuthClientSecret=********"), text);
    assertFalse(text.contains("s3cr3t"), text);
    assertTrue(text.contains("Using FIPS compliant API."), text);
  }
}
