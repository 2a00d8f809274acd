package CaltaRia;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Date;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.sql.Types;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class PreparedBatchTest {

  static TdsServerStub server;
  static String url;

  @BeforeAll
  static void start() throws Exception {
    server = TdsServerStub.start(0, "test", "test");
    url = "jdbc:azuresynapse:Server=127.0.0.1;Port=" + server.getPort() + ";User=test;Password=test;Database=preparedtest";
  }

  @AfterAll
  static void stop() {
    server.close();
  }

  @Test
  void preparedInsertAndSelectWithTypesAndNull() throws Exception {
    try (Connection c = DriverManager.getConnection(url)) {
      c.createStatement().executeUpdate("CREATE TABLE orders(id BIGINT, note VARCHAR(40), price DECIMAL(10,2), shipped DATE, stamped DATETIME2, paid BIT, rate FLOAT)");
      PreparedStatement insert = c.prepareStatement("INSERT INTO orders VALUES (?, ?, ?, ?, ?, ?, ?) -- is it '?'");
      insert.setLong(1, 7);
      insert.setString(2, "it's a ? mark");
      insert.setBigDecimal(3, new BigDecimal("-12.34"));
      insert.setDate(4, Date.valueOf("2024-02-29"));
      insert.setTimestamp(5, Timestamp.valueOf("2024-03-01 10:11:12.5"));
      insert.setBoolean(6, true);
      insert.setDouble(7, 0.25);
      assertEquals(1, insert.executeUpdate());
      insert.setLong(1, 8);
      insert.setNull(2, Types.VARCHAR);
      assertEquals(1, insert.executeUpdate());

      PreparedStatement select = c.prepareStatement("SELECT note, price, shipped, stamped, paid, rate FROM orders WHERE id = ? AND note LIKE '%?%'");
      select.setInt(1, 7);
      ResultSet rs = select.executeQuery();
      assertTrue(rs.next());
      assertEquals("it's a ? mark", rs.getString(1));
      assertEquals(new BigDecimal("-12.34"), rs.getObject(2));
      assertEquals(Date.valueOf("2024-02-29"), rs.getObject(3));
      assertEquals(Timestamp.valueOf("2024-03-01 10:11:12.5"), rs.getObject(4));
      assertEquals(true, rs.getObject(5));
      assertEquals(0.25, rs.getObject(6));
      assertFalse(rs.next());

      select = c.prepareStatement("SELECT COUNT(*) FROM orders WHERE id = ? AND note IS NULL");
      select.setLong(1, 8);
      rs = select.executeQuery();
      assertTrue(rs.next());
      assertEquals(1L, rs.getObject(1));
    }
  }
}
