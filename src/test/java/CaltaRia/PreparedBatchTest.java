/*
 * Runs prepared statements, statement and prepared batches, and a bulk insert through the driver
 * against a local server stub that the class starts once and closes at the end. Each test opens
 * its own connection from url, adding settings such as BatchSize where needed, and creates its own
 * tables. The bulk insert is repeated on an in-memory H2 connection, and both must store the same
 * two rows.
 */
package CaltaRia;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.math.BigDecimal;
import java.math.MathContext;
import java.sql.BatchUpdateException;
import java.sql.Connection;
import java.sql.Date;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Arrays;
import java.util.Vector;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class PreparedBatchTest {

  static TdsServerStub server;
  static String url;

  @BeforeAll
  static void start() throws Exception {
    server = TdsServerStub.start(0, "test", "test");
    // The URL is built from the port the stub reports, since it was started with port 0.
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
      // The ? in the trailing SQL comment is not a marker, so seven values fill the statement.
      PreparedStatement insert = c.prepareStatement("INSERT INTO orders VALUES (?, ?, ?, ?, ?, ?, ?) -- is it '?'");
      insert.setLong(1, 7);
      // A value holding a quote and a question mark must come back unchanged.
      insert.setString(2, "it's a ? mark");
      insert.setBigDecimal(3, new BigDecimal("-12.34"));
      insert.setDate(4, Date.valueOf("2024-02-29"));
      insert.setTimestamp(5, Timestamp.valueOf("2024-03-01 10:11:12.5"));
      insert.setBoolean(6, true);
      insert.setDouble(7, 0.25);
      assertEquals(1, insert.executeUpdate());
      // Values stay bound between executions: only id and note change, so row 8 reuses price,
      // dates, flag and rate 0.25 from row 7, which the count below depends on.
      insert.setLong(1, 8);
      insert.setNull(2, Types.VARCHAR);
      assertEquals(1, insert.executeUpdate());

      // The ? inside the quoted pattern '%?%' is text, so only the id is bound.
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

      select = c.prepareStatement("SELECT COUNT(*) FROM orders WHERE id = ? AND note IS NULL AND rate = ?");
      select.setLong(1, 8);
      // Running with marker 2 unset fails with its number in the message; binding it afterwards
      // lets the same statement run.
      SQLException e = assertThrows(SQLException.class, select::executeQuery);
      assertEquals("Unable to bind the parameter: 2.", e.getMessage());
      select.setObject(2, 0.25);
      rs = select.executeQuery();
      assertTrue(rs.next());
      // COUNT(*) comes back as a Long; only row 8 has a null note and rate 0.25.
      assertEquals(1L, rs.getObject(1));

      select = c.prepareStatement("SELECT ?");
      // One third to 40 significant digits is expected back with 38 threes after the point.
      select.setBigDecimal(1, BigDecimal.ONE.divide(new BigDecimal(3), new MathContext(40)));
      rs = select.executeQuery();
      assertTrue(rs.next());
      assertEquals(new BigDecimal("0." + "3".repeat(38)), rs.getObject(1));
    }
    // a literal in a parameter's place binds its own value and type
    assertEquals(ValueType.STRING, new ValueHolder("Ada").getType());
    assertEquals(7, new ValueHolder(7).getObject());
  }

  @Test
  void anUnsetMarkerBetweenSetOnesIsAnError() throws Exception {
    try (Connection c = DriverManager.getConnection(url)) {
      PreparedStatement select = c.prepareStatement("SELECT ?, ?, ?");
      select.setString(1, "one");
      select.setString(3, "three");
      SQLException e = assertThrows(SQLException.class, select::executeQuery);
      assertEquals("Unable to bind the parameter: 2.", e.getMessage());
    }
  }

  @Test
  void batchesOfThreeWithOneFailingItem() throws Exception {
    // BatchSize=2 is smaller than the three items. The failing second item is marked
    // EXECUTE_FAILED, the others still count, and the third adds two rows.
    try (Connection c = DriverManager.getConnection(url + ";BatchSize=2")) {
      Statement s = c.createStatement();
      s.executeUpdate("CREATE TABLE parts(id INT PRIMARY KEY, name VARCHAR(20))");
      s.addBatch("INSERT INTO parts VALUES (1, 'bolt')");
      s.addBatch("INSERT INTO nowhere VALUES (2)");
      s.addBatch("INSERT INTO parts VALUES (3, 'nut'), (4, 'gear')");
      BatchUpdateException e = assertThrows(BatchUpdateException.class, s::executeBatch);
      assertArrayEquals(new int[] {1, Statement.EXECUTE_FAILED, 2}, e.getUpdateCounts());
      // The message numbers the item from 1 and names the missing table in upper case.
      assertTrue(e.getMessage().startsWith("Batch item 2: "), e.getMessage());
      assertTrue(e.getMessage().contains("NOWHERE"), e.getMessage());

      PreparedStatement insert = c.prepareStatement("INSERT INTO parts VALUES (?, ?)");
      // Id 1 is already in parts, so items two and four fail on the primary key while 5 and 6 go
      // in.
      for (int id : new int[] {5, 1, 6, 1}) {
        insert.setInt(1, id);
        insert.setString(2, "part " + id);
        insert.addBatch();
      }
      e = assertThrows(BatchUpdateException.class, insert::executeBatch);
      assertArrayEquals(new int[] {1, Statement.EXECUTE_FAILED, 1, Statement.EXECUTE_FAILED}, e.getUpdateCounts());
      // After the failure the batch is empty, so a second executeBatch runs nothing and returns an
      // empty array.
      assertArrayEquals(new int[0], insert.executeBatch());

      insert.setInt(1, 7);
      insert.setNull(2, Types.VARCHAR);
      insert.addBatch();
      assertArrayEquals(new int[] {1}, insert.executeBatch());
      ResultSet rs = s.executeQuery("SELECT SUM(id) FROM parts");
      assertTrue(rs.next());
      // The ids stored are 1, 3 and 4 from the statement batch, 5 and 6 from the prepared one, and
      // 7: 1+3+4+5+6+7 = 26, returned as a Long.
      assertEquals(26L, rs.getObject(1));
    }
  }

  /**
   * Only the name and type name are set, which is all this bulk insert is given.
   */
  static ColumnDefinition column(String name, String type) {
    ColumnDefinition column = new ColumnDefinition();
    column.name = name;
    column.typeName = type;
    return column;
  }

  @Test
  void bulkInsertThroughBulkLoadAndThroughBatches() throws Exception {
    ColumnDefinition[] structure = {column("sku", "INT"), column("label", "VARCHAR"), column("note", "VARCHAR"), column("qty", "DECIMAL")};
    Vector<Vector> rows = new Vector<>();
    // Row 0 is skipped by the row offset of 1. Row 2 has a null label and its quantity as the
    // string 7, which is stored as 7.00 in DECIMAL(8,2).
    for (Object[] row : new Object[][] {{0, "skipped", "x", null}, {1, "bolt", "x", new BigDecimal("2.50")}, {2, null, "x", "7"}})
      rows.add(new Vector<>(Arrays.asList(row)));
    DataTable table = new DataTable(structure, rows);
    // Source column i goes to structure[pos[i]]; the note is left out.
    Integer[] pos = {0, 1, -1, 3};
    QueryOptions options = new QueryOptions();
    // With an offset of 1 the first source row is not inserted, so each connection gets two rows.
    options.rowOffset = 1;
    ByteArrayOutputStream log = new ByteArrayOutputStream();

    try (Connection driver = DriverManager.getConnection(url);
         Connection h2 = DriverManager.getConnection("jdbc:h2:mem:bulktest", "sa", "")) {
      for (Connection c : new Connection[] {driver, h2}) {
        c.createStatement().executeUpdate("CREATE TABLE stock(sku INT, label VARCHAR(20), qty DECIMAL(8,2))");
        // The same insert runs on the driver's connection and on H2, with one log shared by both.
        ExecutionResult result = new BulkInsertStatement(new DbConnection(c), new Agent(new PrintStream(log, true), 5), 1)
            .execute(table, new TableReference(null, null, "stock", null), structure, pos, options);
        assertEquals(2, result.rowCount);
        ResultSet rs = c.createStatement().executeQuery("SELECT sku, label, qty FROM stock ORDER BY sku");
        assertTrue(rs.next());
        assertEquals(Arrays.asList(1, "bolt", new BigDecimal("2.50")), Arrays.asList(rs.getObject(1), rs.getObject(2), rs.getObject(3)));
        assertTrue(rs.next());
        assertEquals(Arrays.asList(2, null, new BigDecimal("7.00")), Arrays.asList(rs.getObject(1), rs.getObject(2), rs.getObject(3)));
        assertFalse(rs.next());
      }
    }
    // Only the driver's connection has the bulk load.
    assertEquals("[ |Q-Id]\t[SQL |Bulk  ] [Insert Mode] Use the BulkCopy mode to insert data to table stock" + System.lineSeparator(), log.toString());
  }
}
