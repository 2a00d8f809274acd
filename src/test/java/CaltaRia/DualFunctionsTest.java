package CaltaRia;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Queries on DUAL that the driver answers itself, run through the driver against the stand-in.
 */
class DualFunctionsTest {

  static TdsServerStub server;
  static Connection connection;

  @BeforeAll
  static void start() throws Exception {
    server = TdsServerStub.start(0, "test", "test");
    connection = DriverManager.getConnection("jdbc:azuresynapse:Server=127.0.0.1;Port=" + server.getPort() + ";User=test;Password=test;Database=dualtest");
  }

  @AfterAll
  static void stop() throws Exception {
    connection.close();
    server.close();
  }

  static Object value(String sql) throws SQLException {
    ResultSet rs = connection.createStatement().executeQuery(sql);
    assertTrue(rs.next());
    Object value = rs.getObject(1);
    assertFalse(rs.next());
    return value;
  }

  static String error(String sql) {
    return assertThrows(SQLException.class, () -> value(sql)).getMessage();
  }

  @Test
  void dualHasOneRow() throws Exception {
    ResultSet rs = connection.createStatement().executeQuery("SELECT *, 1 + 2 AS three FROM dual");
    assertEquals("DUMMY", rs.getMetaData().getColumnName(1));
    assertEquals("three", rs.getMetaData().getColumnName(2));
    assertTrue(rs.next());
    assertNull(rs.getObject(1));
    assertEquals(3, rs.getObject(2));
    assertFalse(rs.next());
  }

  @Test
  void soundex() throws Exception {
    assertEquals("R163", value("SELECT SOUNDEX('Robert') FROM DUAL"));
    assertEquals("T522", value("SELECT SOUNDEX('Tymczak') FROM DUAL"));
    assertTrue(error("SELECT SOUNDEX('a', 'b') FROM DUAL").contains("SOUNDEX"));
  }

  @Test
  void dateAdd() throws Exception {
    assertEquals(java.sql.Timestamp.valueOf("2024-02-29 10:00:00"), value("SELECT DATEADD('month', 1, '2024-01-31 10:00:00') FROM DUAL"));
    assertEquals(java.sql.Timestamp.valueOf("2023-03-01 00:00:00"), value("SELECT DATEADD('dd', 1, '2023-02-28') FROM DUAL"));
    assertTrue(error("SELECT DATEADD('fortnight', 1, '2024-01-31') FROM DUAL").contains("Invalid date part string [fortnight]"));
  }

  @Test
  void datetime2FromParts() throws Exception {
    assertEquals(java.sql.Timestamp.valueOf("2024-02-29 10:20:30.5"), value("SELECT DATETIME2FROMPARTS(2024, 2, 29, 10, 20, 30, 5, 1) FROM DUAL"));
    assertEquals(java.sql.Timestamp.valueOf("1999-12-31 23:59:59.123"), value("SELECT DATETIME2FROMPARTS(1999, 12, 31, 23, 59, 59, 123, 3) FROM DUAL"));
    assertNotNull(error("SELECT DATETIME2FROMPARTS(2023, 2, 29, 0, 0, 0, 0, 0) FROM DUAL"));
  }
}
