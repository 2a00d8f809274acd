/*
 * Runs SQL against DUAL through the azuresynapse JDBC driver, connected to a TdsServerStub on a
 * free local port, and checks the values, column types and error messages of built-in functions,
 * three-valued logic in WHERE, and scalar, IN, ANY, ALL and correlated sub-queries. start opens
 * one shared connection and fills a people table whose three rows, one with a NULL name, every
 * sub-query test reads. value and error wrap queries that return one value, and rows counts result
 * rows. The last test calls ComparisonCondition directly to check how an IN list is split into
 * batched clauses. No test may change people, since all tests share it.
 */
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

  /**
   * Started on port 0 so that a free port is taken; getPort is read back into every connection
   * URL.
   */
  static TdsServerStub server;
  static Connection connection;

  @BeforeAll
  static void start() throws Exception {
    server = TdsServerStub.start(0, "test", "test");
    connection = DriverManager.getConnection("jdbc:azuresynapse:Server=127.0.0.1;Port=" + server.getPort() + ";User=test;Password=test;Database=dualtest");
    // The sub-query tests rely on these exact rows: MAX(id) is 3, COUNT(*) is 3, and the NULL name
    // makes NOT IN and ALL over names unknown.
    connection.createStatement().executeUpdate("CREATE TABLE people(id INT, name VARCHAR(30))");
    connection.createStatement().executeUpdate("INSERT INTO people VALUES (1, 'Ada'), (2, 'Bob'), (3, NULL)");
  }

  @AfterAll
  static void stop() throws Exception {
    // The connection is closed before the server it talks to.
    connection.close();
    server.close();
  }

  /**
   * Fails the test unless the query yields exactly one row; returns that row's first column as the
   * driver typed it.
   */
  static Object value(String sql) throws SQLException {
    ResultSet rs = connection.createStatement().executeQuery(sql);
    assertTrue(rs.next());
    Object value = rs.getObject(1);
    assertFalse(rs.next());
    return value;
  }

  /**
   * Fails the test if the query succeeds; otherwise returns the SQLException message for the
   * caller to match.
   */
  static String error(String sql) {
    return assertThrows(SQLException.class, () -> value(sql)).getMessage();
  }

  @Test
  void dualHasOneRow() throws Exception {
    // SELECT * on DUAL gives its single NULL column DUMMY; '+' joins two strings and '||' joins a
    // string with a number; 7 / 2 is taken as 3 before the multiply, so whole is 6.0 and not 7.0.
    ResultSet rs = connection.createStatement().executeQuery("SELECT *, 1 + 2 AS three, 'a' + 'b' AS ab, 'c' || 2 AS c2, 7 / 2 * 2 AS whole FROM dual");
    java.sql.ResultSetMetaData md = rs.getMetaData();
    assertEquals("DUMMY", md.getColumnName(1));
    assertEquals("three", md.getColumnName(2));
    // Types as ExpressionTypeResolver gives them: + of numbers DOUBLE, + or || of text VARCHAR.
    assertEquals(java.sql.Types.DOUBLE, md.getColumnType(2));
    assertEquals(java.sql.Types.VARCHAR, md.getColumnType(3));
    assertEquals(java.sql.Types.VARCHAR, md.getColumnType(4));
    assertTrue(rs.next());
    assertNull(rs.getObject(1));
    assertEquals(3.0, rs.getObject(2));
    assertEquals("ab", rs.getObject(3));
    assertEquals("c2", rs.getObject(4));
    assertEquals(6.0, rs.getObject(5));
    assertFalse(rs.next());
    // A name that is no column of DUAL fails with the server-style message that quotes the name.
    assertTrue(error("SELECT nothing FROM DUAL").contains("Invalid column name 'nothing'"));
    // With QueryPassthrough the server answers, and it has no DATETIME2FROMPARTS.
    try (Connection passthrough = DriverManager.getConnection("jdbc:azuresynapse:Server=127.0.0.1;Port=" + server.getPort()
      + ";User=test;Password=test;Database=dualtest;QueryPassthrough=true")) {
      // The same call succeeds through the driver in datetime2FromParts, so the failure here comes
      // only from passthrough.
      assertThrows(SQLException.class, () -> passthrough.createStatement().executeQuery("SELECT DATETIME2FROMPARTS(2024, 1, 1, 0, 0, 0, 0, 0) FROM DUAL"));
    }
  }

  @Test
  void soundex() throws Exception {
    // Each value is one letter followed by three digits; a second argument fails with a message
    // that names the function.
    assertEquals("R163", value("SELECT SOUNDEX('Robert') FROM DUAL"));
    assertEquals("T522", value("SELECT SOUNDEX('Tymczak') FROM DUAL"));
    assertTrue(error("SELECT SOUNDEX('a', 'b') FROM DUAL").contains("SOUNDEX"));
  }

  @Test
  void dateAdd() throws Exception {
    // Adding one month to 31 January lands on 29 February in the leap year 2024, and the time of
    // day is kept; 'dd' is accepted as the day part, and 28 February 2023 plus one day is 1 March.
    assertEquals(java.sql.Timestamp.valueOf("2024-02-29 10:00:00"), value("SELECT DATEADD('month', 1, '2024-01-31 10:00:00') FROM DUAL"));
    assertEquals(java.sql.Timestamp.valueOf("2023-03-01 00:00:00"), value("SELECT DATEADD('dd', 1, '2023-02-28') FROM DUAL"));
    assertTrue(error("SELECT DATEADD('fortnight', 1, '2024-01-31') FROM DUAL").contains("Invalid date part string [fortnight]"));
  }

  @Test
  void datetime2FromParts() throws Exception {
    // The last two arguments are the fraction and its precision: 5 at precision 1 gives .5, and
    // 123 at precision 3 gives .123.
    assertEquals(java.sql.Timestamp.valueOf("2024-02-29 10:20:30.5"), value("SELECT DATETIME2FROMPARTS(2024, 2, 29, 10, 20, 30, 5, 1) FROM DUAL"));
    assertEquals(java.sql.Timestamp.valueOf("1999-12-31 23:59:59.123"), value("SELECT DATETIME2FROMPARTS(1999, 12, 31, 23, 59, 59, 123, 3) FROM DUAL"));
    // 29 February does not exist in 2023; the test checks only that an error is raised.
    assertNotNull(error("SELECT DATETIME2FROMPARTS(2023, 2, 29, 0, 0, 0, 0, 0) FROM DUAL"));
    // A month given as text fails with a fixed message and is not parsed as a month name.
    assertTrue(error("SELECT DATETIME2FROMPARTS(2024, 'May', 1, 0, 0, 0, 0, 0) FROM DUAL").contains("Month is not a valid value."));
  }

  @Test
  void numbersAndText() throws Exception {
    // The string '-1' is converted to a number, so both calls give plus or minus PI / 4 within
    // 1e-12.
    assertEquals(Math.PI / 4, (Double) value("SELECT ATAN(1) FROM DUAL"), 1e-12);
    assertEquals(-Math.PI / 4, (Double) value("SELECT ATAN('-1') FROM DUAL"), 1e-12);
    assertTrue(error("SELECT ATAN() FROM DUAL").contains("ATAN"));
    // CHAR_LENGTH counts 5 characters in 'héllo' while OCTET_LENGTH counts 6 bytes, which matches
    // é taking two bytes in UTF-8; a number is measured as its text, so 123 gives 3, and NULL
    // gives NULL.
    assertEquals(5, value("SELECT CHAR_LENGTH('héllo') FROM DUAL"));
    assertEquals(6, value("SELECT OCTET_LENGTH('héllo') FROM DUAL"));
    assertEquals(3, value("SELECT CHAR_LENGTH(123) FROM DUAL"));
    assertNull(value("SELECT OCTET_LENGTH(NULL) FROM DUAL"));
    assertTrue(error("SELECT CHAR_LENGTH('a', 'b') FROM DUAL").contains("CHAR_LENGTH"));
  }

  @Test
  void xmlExtract() throws Exception {
    // Every node the path matches is joined with the third argument; without one, a comma is used,
    // so an empty second element gives "a,". A path ending in @k returns the attribute value.
    assertEquals("a;b", value("SELECT XML_EXTRACT('<r><i>a</i><i>b</i></r>', '/r/i', ';') FROM DUAL"));
    assertEquals("x", value("SELECT XML_EXTRACT('<r k=\"x\"/>', '/r/@k') FROM DUAL"));
    assertEquals("a,", value("SELECT XML_EXTRACT('<r><i>a</i><i/></r>', '/r/i') FROM DUAL"));
    // Text that is not well-formed XML fails with a message that names the xpath.
    assertTrue(error("SELECT XML_EXTRACT('<r>', '/r') FROM DUAL").contains("For xpath = /r."));
  }

  @Test
  void fileSizeAndSchema(@org.junit.jupiter.api.io.TempDir java.nio.file.Path dir) throws Exception {
    // 1234 zero bytes are written; both the plain path and its file: URI give the size as a Long,
    // and a directory fails with the URI message.
    java.nio.file.Path file = java.nio.file.Files.write(dir.resolve("data.bin"), new byte[1234]);
    assertEquals(1234L, value("SELECT FILESIZE('" + file + "') FROM DUAL"));
    assertEquals(1234L, value("SELECT FILESIZE('" + file.toUri() + "') FROM DUAL"));
    assertTrue(error("SELECT FILESIZE('" + dir + "') FROM DUAL").contains("The URI is invalid"));
    // The table created in start is reported in schema PUBLIC, and an unknown table gives NULL.
    assertEquals("PUBLIC", value("SELECT SCHEMA('people') FROM DUAL"));
    assertNull(value("SELECT SCHEMA('nowhere') FROM DUAL"));
  }

  @Test
  void currentTime() throws Exception {
    Object now = value("SELECT CURRENT_TIME() FROM DUAL");
    assertTrue(now instanceof java.sql.Time);
    // CURRENT_TIME takes no arguments; any argument fails with a message that names the function.
    assertTrue(error("SELECT CURRENT_TIME(1) FROM DUAL").contains("CURRENT_TIME"));
  }

  /**
   * Counts rows without reading their values, for WHERE tests where only pass or fail matters.
   */
  static int rows(String sql) throws SQLException {
    ResultSet rs = connection.createStatement().executeQuery(sql);
    int n = 0;
    while (rs.next())
      n++;
    return n;
  }

  @Test
  void nullInComparisons() throws Exception {
    // NULL IN (...) is unknown, so no row; 1 IN (2, NULL, 1) finds a match and is true; 2 NOT IN
    // (1, NULL) is unknown because of the NULL, so no row.
    assertEquals(0, rows("SELECT 1 FROM DUAL WHERE NULL IN (1, NULL)"));
    assertEquals(1, rows("SELECT 1 FROM DUAL WHERE 1 IN (2, NULL, 1)"));
    assertEquals(0, rows("SELECT 1 FROM DUAL WHERE 2 NOT IN (1, NULL)"));
    assertEquals(1, rows("SELECT 1 FROM DUAL WHERE 2 NOT IN (1, 3)"));
    // NULL = NULL and NULL <> 1 are both unknown, NOT of unknown stays unknown, and an OR of two
    // unknowns filters the row out.
    assertEquals(0, rows("SELECT 1 FROM DUAL WHERE NULL = NULL OR NOT (NULL <> 1)"));
    // NULL IS NULL is true, and unknown OR true is true, so the row stays.
    assertEquals(1, rows("SELECT 1 FROM DUAL WHERE NULL IS NULL AND (NULL = 1 OR 'a' < 'b')"));
    // An unknown WHEN is not taken, so the ELSE branch gives 'n'.
    assertEquals("n", value("SELECT CASE WHEN NULL <> 1 THEN 'y' ELSE 'n' END FROM DUAL"));
    // BETWEEN and NOT LIKE on NULL are unknown, and DUMMY IS NOT NULL is false because DUAL's one
    // value is NULL.
    assertEquals(0, rows("SELECT 1 FROM DUAL WHERE NULL BETWEEN 1 AND 2 OR NULL NOT LIKE 'x' OR DUMMY IS NOT NULL"));
    // A NULL pattern fails with an error and does not evaluate to unknown.
    assertTrue(error("SELECT 1 FROM DUAL WHERE 'x' LIKE NULL").contains("Absent LIKE pattern"));
    // [a-c] matches one character from a range, _ matches any one character, and \% (written "\\%"
    // in Java) is a literal percent sign, so '55' fails and 'a5%' matches '%5\%'.
    assertEquals(1, rows("SELECT 1 FROM DUAL WHERE 'Bob' LIKE '[a-c]_b' AND '5%' LIKE '5\\%' AND NOT '55' LIKE '5\\%' AND 'a5%' LIKE '%5\\%'"));
    // With ids 1, 2 and 3, 3 >= ALL is true and 2 = ANY finds 2.
    assertEquals(1, rows("SELECT 1 FROM DUAL WHERE 3 >= ALL (SELECT id FROM people) AND 2 = ANY (SELECT id FROM people)"));
    // ALL over a single NULL name is unknown, so no row passes.
    assertEquals(0, rows("SELECT 1 FROM DUAL WHERE 4 > ALL (SELECT name FROM people WHERE name IS NULL)"));
  }

  @Test
  void subQueries() throws Exception {
    // 'Zed' NOT IN the names is unknown because one name is NULL, so no row.
    assertEquals(1, rows("SELECT 1 FROM DUAL WHERE 'Ada' IN (SELECT name FROM people)"));
    assertEquals(0, rows("SELECT 1 FROM DUAL WHERE 'Zed' NOT IN (SELECT name FROM people)"));
    // The scalar sub-query's MAX(id) comes back as the Integer 3.
    assertEquals(3, value("SELECT (SELECT MAX(id) FROM people) FROM DUAL"));
    // 3.00 as DECIMAL divided by 2 gives a value equal to the Double 1.5.
    assertEquals(1.5, value("SELECT (SELECT CAST(MAX(id) AS DECIMAL(5, 2)) FROM people) / 2 FROM DUAL"));
    // Correlated: d.DUMMY goes to the server as a parameter with DUAL's value, NULL.
    ResultSet rs = connection.createStatement().executeQuery("SELECT (SELECT COUNT(*) FROM people p WHERE p.name = d.DUMMY) AS same, "
      + "(SELECT COUNT(*) FROM people p WHERE d.DUMMY IS NULL) AS all_rows FROM DUAL d");
    assertTrue(rs.next());
    // p.name = NULL is never true, so same counts 0; all_rows counts all 3 because the parameter
    // is NULL; COUNT(*) comes back as Long.
    assertEquals(0L, rs.getObject("same"));
    assertEquals(3L, rs.getObject("all_rows"));
    // A scalar sub-query that returns three rows fails.
    assertTrue(error("SELECT (SELECT id FROM people) FROM DUAL").contains("more than 1 value"));
    // IN needs a one-column sub-query, while EXISTS accepts any number of columns and is true
    // because people has rows.
    assertTrue(error("SELECT 1 FROM DUAL WHERE 1 IN (SELECT id, name FROM people)").contains("Sub-query is wrong or not supported"));
    assertEquals(1, rows("SELECT 1 FROM DUAL WHERE EXISTS (SELECT id, name FROM people)"));
    // ExpressionCollector finds each sub-query of the plan before a row is read, in the select list
    // (inside a CASE) and in the WHERE (inside an IN list): a bad one fails though no row runs it.
    String never = "CASE WHEN 1 = 1 THEN 1 ELSE (SELECT id FROM people p WHERE p.id = d.nosuch) END";
    assertTrue(error("SELECT " + never + " FROM DUAL d").contains("Invalid column name 'nosuch'"));
    assertTrue(error("SELECT 1 FROM DUAL d WHERE 1 IN (1, " + never + ")").contains("Invalid column name 'nosuch'"));
  }

  @Test
  void pushdownOfInList() throws Exception {
    // Parses the IN list so that its left side, operator and three values can be handed to the
    // condition builder directly.
    Comparison parsed = (Comparison) ((SelectQuery) SqlTemplate.of("SELECT 1 FROM t WHERE t.x IN (1, 2, 3)").getStatement()).getWhere();
    SqlComparison in = new SqlComparison(parsed.getLeft(), parsed.getOperator(), parsed.getRight());
    ComparisonCondition condition = new ComparisonCondition(in, null, null, false);
    EvaluationContext context = new EvaluationContext();
    // Batched pushdown of size 2 splits the three values into clauses of at most two values each:
    // (1) and (2) first, then (3). The left side and every value are each wrapped in parentheses
    // in the generated SQL.
    context.setPushdownMode(in, new PushdownMode(PushdownMode.Level.Batched, 2));
    PushdownResult result = condition.buildCondition(context, true, new DerivedTable("t"), null, new OperandSet(), new ClientContext(new QueryOptions()));
    assertEquals(2, result.getClauses().size());
    assertEquals("(t.x) IN ((1), (2))", result.getClauses().get(0).sql);
    assertEquals("(t.x) IN ((3))", result.getClauses().get(1).sql);
  }
}
