/*
 * Runs the driver's SQL against a local TdsServerStub and checks both the rows that come back and
 * the statement text the driver actually sent. The text is read from the last line of the shared
 * connection's log file. A one-time setup creates two tables: people, with three rows, and events,
 * with one row a day going back from the current date. The shared connection, its log and the date
 * are static state that every test reads. Some tests open their own connections with extra
 * settings, and some call the parser, rewriter and SQL builders directly without any connection.
 */
package CaltaRia;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The driver's statements parsed, rewritten and checked on their way to the TDS stand-in.
 */
class SqlRewriteTest {

  /**
   * The stub is started once for the whole class and is closed only after the shared connection is
   * closed.
   */
  static TdsServerStub server;
  /**
   * Holds the base connection string without Logfile, so connections opened from it in single
   * tests do not write to the log that sent() reads.
   */
  static String url;
  /**
   * sent() only reflects statements run on the shared connection, because only that connection
   * writes to this file.
   */
  static File log;
  static Connection connection;
  /**
   * Taken once, so the expected day ranges match the event rows built from the same value.
   */
  static LocalDate today;

  @BeforeAll
  static void start() throws Exception {
    // The URL is built from getPort, so it always names whatever port the stub actually listens
    // on.
    server = TdsServerStub.start(0, "test", "test");
    log = File.createTempFile("rewrite", ".log");
    url = "jdbc:azuresynapse:Server=127.0.0.1;Port=" + server.getPort() + ";User=test;Password=test;Database=rewritetest";
    // Only this connection gets the Logfile setting.
    connection = DriverManager.getConnection(url + ";Logfile=" + log);
    Statement s = connection.createStatement();
    s.executeUpdate("CREATE TABLE people(id INT, name VARCHAR(20), n INT, t TIME)");
    // Ids 1 and 3 share the name Ada and the time 13:45, which the DISTINCT and time-cast tests
    // depend on. The n values 0, 2 and 3 feed the NULLIF, correlated sub-query and ROW_NUMBER
    // tests.
    s.executeUpdate("INSERT INTO people VALUES (1, 'Ada', 0, '13:45:00'), (2, 'Bob', 2, '08:00:00'), (3, 'Ada', 3, '13:45:00')");
    // One event a day at noon, for the last 120 days; the id is the number of days back.
    today = LocalDate.now();
    // Builds one INSERT with 121 rows, ids 0 to 120. Row i is dated i days before today at noon,
    // so id 1 falls yesterday at 12:00.
    StringBuilder sql = new StringBuilder("INSERT INTO events VALUES ");
    // The separator is written before every row except the first, so the list has no leading
    // comma.
    for (int i = 0; i <= 120; i++)
      sql.append(i > 0 ? ", " : "").append("(").append(i).append(", '").append(today.minusDays(i)).append(" 12:00:00')");
    s.executeUpdate("CREATE TABLE events(id INT, at DATETIME)");
    s.executeUpdate(sql.toString());
  }

  @AfterAll
  static void stop() throws Exception {
    // The connection is closed before the server, so the driver can finish its session while the
    // stub is still listening.
    connection.close();
    server.close();
    log.delete();
  }

  /**
   * Runs on the shared connection, so the query is logged and can be checked with sent().
   */
  static List<Object> column(String sql) throws SQLException {
    return column(connection, sql);
  }

  /**
   * Collects the first column of every row in the order the server returns them. An empty result
   * gives an empty list.
   */
  static List<Object> column(Connection c, String sql) throws SQLException {
    List<Object> values = new ArrayList<Object>();
    ResultSet rs = c.createStatement().executeQuery(sql);
    while (rs.next())
      values.add(rs.getObject(1));
    return values;
  }

  /** The SQL the driver sent last, from its log */
  static String sent() throws Exception {
    // Relies on the driver writing the statement it executed as the final line of the log.
    List<String> lines = Files.readAllLines(log.toPath());
    String line = lines.get(lines.size() - 1);
    // 11 is the length of "Executing: ", so a line ending "Executing: SELECT 1" yields "SELECT 1".
    return line.substring(line.indexOf("Executing: ") + 11);
  }

  /** The ids of the events from start (inclusive) to end (exclusive) */
  static List<Object> daysBetween(LocalDate start, LocalDate end) {
    List<Object> ids = new ArrayList<Object>();
    // Walks the same 0 to 120 ids as the inserted events, so the ids come out in ascending order,
    // newest day first. This matches the tests' ORDER BY id.
    for (int i = 0; i <= 120; i++) {
      LocalDate day = today.minusDays(i);
      // The start is inclusive and the end exclusive. For example, start today-3 and end today-1
      // give ids 3 and 2, but not 1.
      if (!day.isBefore(start) && day.isBefore(end))
        ids.add(i);
    }
    return ids;
  }

  @Test
  void odbcFunctionsReachTheServerAsTsql() throws Exception {
    // The ODBC escape UCASE is sent to the server as UPPER.
    assertEquals(List.of("ADA", "BOB", "ADA"), column("SELECT {fn UCASE(name)} AS up FROM people ORDER BY id"));
    assertEquals("SELECT UPPER(name) AS up FROM people ORDER BY id", sent());
    List<Object> next = column("SELECT {fn TIMESTAMPADD(SQL_TSI_DAY, 1, at)} FROM events WHERE id = 1");
    // The interval constant SQL_TSI_DAY becomes the quoted unit 'day' inside DATEADD.
    assertEquals("SELECT DATEADD('day', 1, at) FROM events WHERE id = 1", sent());
    // Event 1 is yesterday at noon, so adding one day gives today at noon. Timestamp's toString
    // adds the ".0".
    assertEquals(today + " 12:00:00.0", next.get(0).toString());
  }

  @Test
  void relativeDatesSelectTheirRanges() throws Exception {
    // Compared with =, a relative date matches the whole day. Only event 1 falls on yesterday.
    assertEquals(List.of(1), column("SELECT id FROM events WHERE at = YESTERDAY() ORDER BY id"));
    // getValue runs Monday=1 to Sunday=7, so % 7 gives the days since the last Sunday. On a
    // Wednesday this is 3, and last week spans today-10 up to today-3.
    int dayOfWeek = today.getDayOfWeek().getValue() % 7;
    assertEquals(daysBetween(today.minusDays(dayOfWeek + 7), today.minusDays(dayOfWeek)),
        column("SELECT id FROM events WHERE LAST_WEEK() = at ORDER BY id"));
    // The first day of the current quarter. In May, (5 - 1) % 3 = 1, so the first of May steps
    // back to the first of April.
    LocalDate quarter = today.withDayOfMonth(1).minusMonths((today.getMonthValue() - 1) % 3);
    assertEquals(daysBetween(quarter.minusMonths(3), quarter), column("SELECT id FROM events WHERE at = LAST_QUARTER() ORDER BY id"));
    // < and > take one bound of the range.
    assertEquals(daysBetween(today.minusDays(120), today.minusDays(1)), column("SELECT id FROM events WHERE at < YESTERDAY() ORDER BY id"));
    // > compares with the end of yesterday, so only today's event, id 0, qualifies.
    assertEquals(List.of(0), column("SELECT id FROM events WHERE at > YESTERDAY()"));
    // A function in the select list is still sent along with the rewritten criterion. RIGHT
    // returns text, so the value is "1", not 1.
    assertEquals(List.of("1"), column("SELECT RIGHT(id, 1) FROM events WHERE at = YESTERDAY()"));
    // Two relative dates compared with each other are refused before anything is sent.
    SQLException e = assertThrows(SQLException.class, () -> column("SELECT id FROM events WHERE YESTERDAY() = LAST_WEEK()"));
    assertEquals("Equals is not supported in date literals.", e.getMessage());
  }

  @Test
  void powerBiTimeCastIsUnwrappedWhenEnabled() throws Exception {
    // The setting only applies to this connection, so the rewrite is tested without touching the
    // shared one.
    try (Connection c = DriverManager.getConnection(url + ";EnablePowerBICriteriaModifier=true")) {
      // With the cast unwrapped, the comparison is on the TIME values, and ids 1 and 3 both hold
      // 13:45.
      assertEquals(List.of(1, 3), column(c, "SELECT id FROM people WHERE CAST(t AS datetime) = '1899-12-30 13:45:00' ORDER BY id"));
      // Each item of the IN list is handled the same way, so both times match all three rows.
      assertEquals(List.of(1, 2, 3), column(c, "SELECT id FROM people WHERE CAST(t AS datetime) IN ('1899-12-30 13:45:00', '1899-12-30 08:00:00') ORDER BY id"));
    }
  }

  @Test
  void distinctBecomesGroupBy() throws Exception {
    assertEquals(List.of("Ada", "Bob"), column("SELECT DISTINCT name FROM people ORDER BY name"));
    // A plain DISTINCT list becomes a GROUP BY over the same columns, and ORDER BY stays after it.
    assertEquals("SELECT name FROM people GROUP BY name ORDER BY name", sent());
    // Every people row differs in id, so DISTINCT * keeps all three.
    assertEquals(3, column("SELECT DISTINCT * FROM people").size());
    List<Object> counts = column("SELECT DISTINCT COUNT(*) AS c, name FROM people GROUP BY name");
    // With an aggregate, the original query becomes a derived table named after its table, and the
    // outer query groups by the item names. Ada counts 2 and Bob counts 1.
    assertEquals("SELECT c, name FROM (SELECT COUNT(*) AS c, name FROM people GROUP BY name) AS people GROUP BY c, name", sent());
    // The query has no ORDER BY, so the counts are sorted before they are compared.
    assertEquals(List.of(1L, 2L), counts.stream().sorted().toList());
    // HAVING stays inside the derived table and keeps only Ada's group of 2.
    assertEquals(List.of(2L), column("SELECT DISTINCT COUNT(*) AS c, name FROM people GROUP BY name HAVING COUNT(*) > 1"));
    // an unnamed item of the derived table is named by its text
    assertEquals(List.of(3L), column("SELECT DISTINCT COUNT(*) FROM people"));
    // The bracketed text [COUNT(*)] serves both as the inner alias and as the outer column.
    assertEquals("SELECT [COUNT(*)] FROM (SELECT COUNT(*) AS [COUNT(*)] FROM people) AS people GROUP BY [COUNT(*)]", sent());
    // T-SQL groups by what an alias selects, and orders and counts rows outside a derived table
    assertEquals(List.of("ADA", "BOB"), column("SELECT DISTINCT UPPER(name) AS up FROM people ORDER BY up"));
    // The GROUP BY repeats the aliased expression UPPER(name), not the alias up, and no derived
    // table is used.
    assertEquals("SELECT UPPER(name) AS up FROM people GROUP BY UPPER(name) ORDER BY up", sent());
    assertEquals(List.of(2L), column("SELECT DISTINCT TOP 1 COUNT(*) AS c, name FROM people GROUP BY name ORDER BY c DESC"));
    // TOP is written as TOP (1) on the outer query, and ORDER BY goes there too. DESC puts Ada's
    // count of 2 first.
    assertEquals("SELECT TOP (1) c, name FROM (SELECT COUNT(*) AS c, name FROM people GROUP BY name) AS people GROUP BY c, name ORDER BY c DESC", sent());
  }

  @Test
  void nullIfBecomesCase() throws Exception {
    // Arrays.asList is used because List.of rejects null elements. Id 1 has n = 0, so it becomes
    // NULL.
    assertEquals(java.util.Arrays.asList(null, 2, 3), column("SELECT NULLIF(n, 0) AS v FROM people ORDER BY id"));
    assertEquals("SELECT CASE WHEN n = 0 THEN NULL ELSE n END AS v FROM people ORDER BY id", sent());
    // a NULL second argument never equals, so the first comes back
    assertEquals(java.util.Arrays.asList(0, 2, 3), column("SELECT NULLIF(n, NULL) AS v FROM people ORDER BY id"));
  }

  @Test
  void havingUsesSelectAliases() throws Exception {
    // The alias c in HAVING is replaced by the expression it selects.
    assertEquals(List.of("Ada"), column("SELECT name, COUNT(*) AS c FROM people GROUP BY name HAVING c > 1"));
    assertEquals("SELECT name, COUNT(*) AS c FROM people GROUP BY name HAVING COUNT(*) > 1", sent());
  }

  @Test
  void unknownAliasIsRefused() throws Exception {
    // Every alias in ON or WHERE is checked against the tables in FROM before the query is sent.
    SQLException e = assertThrows(SQLException.class, () -> column("SELECT p.name FROM people p JOIN events e ON p.id = x.id"));
    assertEquals("No table found with the alias 'x'.", e.getMessage());
    e = assertThrows(SQLException.class, () -> column("SELECT p.name FROM people p WHERE q.id = 1"));
    assertEquals("No table found with the alias 'q'.", e.getMessage());
    // A sub-query may name the tables around it, and no others.
    assertEquals(List.of(3), column("SELECT p.id FROM people p WHERE EXISTS (SELECT 1 FROM events e WHERE e.id = p.id AND p.n = 3)"));
    // z is neither in the sub-query's FROM nor in the outer one.
    e = assertThrows(SQLException.class, () -> column("SELECT id FROM people WHERE EXISTS (SELECT 1 FROM events e WHERE z.id = 1)"));
    assertEquals("No table found with the alias 'z'.", e.getMessage());
    assertEquals(List.of("Ada"), column("SELECT p.name FROM people p JOIN events e ON p.id = e.id JOIN people q ON q.id = e.id WHERE e.id = 1"));
    // The joins are written out with AS and INNER JOIN.
    assertEquals("SELECT p.name FROM people AS p INNER JOIN events AS e ON p.id = e.id INNER JOIN people AS q ON q.id = e.id WHERE e.id = 1", sent());
  }

  @Test
  void queryPassthroughSendsTheSqlAsWritten() throws Exception {
    // With QueryPassthrough, YESTERDAY() reaches the server unchanged, and the server's error
    // names the function.
    try (Connection c = DriverManager.getConnection(url + ";QueryPassthrough=true")) {
      SQLException e = assertThrows(SQLException.class, () -> column(c, "SELECT id FROM events WHERE at = YESTERDAY()"));
      assertTrue(e.getMessage().contains("YESTERDAY"), e.getMessage());
    }
  }

  @Test
  void whatIsNotRewrittenGoesAsWritten() throws Exception {
    // SQL the parser does not read (here OVER) is left to the server.
    String sql = "SELECT ROW_NUMBER() OVER (ORDER BY id) AS r FROM people WHERE n > 0";
    assertEquals(List.of(1L, 2L), column(sql));
    assertEquals(sql, sent());
    // Uses a separate log so this connection's last line cannot be mixed up with the shared log.
    File other = File.createTempFile("rewrite", ".log");
    try (Connection c = DriverManager.getConnection(url + ";AllowScalarFunctions=false;Logfile=" + other)) {
      column(c, "SELECT {fn UCASE(name)} FROM people");
      List<String> lines = Files.readAllLines(other.toPath());
      // With AllowScalarFunctions=false, the escape is logged exactly as written.
      assertTrue(lines.get(lines.size() - 1).endsWith("SELECT {fn UCASE(name)} FROM people"));
    } finally {
      other.delete();
    }
  }

  @Test
  void createStatementsAreParsed() throws Exception {
    // In a three-part name, the last part is the table name and the middle part is the schema.
    CreateTableStatement table = (CreateTableStatement) SqlTemplate.of("CREATE TABLE IF NOT EXISTS db.dbo.t (id INT)").getStatement();
    assertEquals("TABLE", table.getTableType());
    assertTrue(table.isIfNotExists());
    assertEquals("t", table.getTableName());
    assertEquals("dbo", table.getTable().getSchema());
    // The constructor reads straight from a parser. Without IF NOT EXISTS, the flag stays false.
    CreateTableStatement view = (CreateTableStatement) new CreateTableStatement(new SqlParser("CREATE LOCAL VIEW v"), null);
    assertEquals("LOCAL VIEW", view.getTableType());
    assertFalse(view.isIfNotExists());
    // The schema prefix s is not part of the source name, which is just v.
    ViewDefinition definition = (ViewDefinition) SqlTemplate.of("CREATE LOCAL VIEW s.v (a, b) AS SELECT id, name FROM people").getStatement();
    assertTrue(definition.isLocal());
    assertEquals(2, definition.getItems().size());
    assertEquals("v", definition.getSource().getName());
    // Through the driver, the view's query is rewritten.
    Statement s = connection.createStatement();
    // people already exists, so IF NOT EXISTS must leave its rows in place for the view below.
    s.executeUpdate("CREATE TABLE IF NOT EXISTS people(id INT)");
    s.executeUpdate("CREATE VIEW shouting (up) AS SELECT {fn UCASE(name)} FROM people WHERE id = 2");
    // The view's inner SELECT goes through the same ODBC rewrite as a plain query.
    assertEquals("CREATE VIEW shouting (up) AS SELECT UPPER(name) FROM people WHERE id = 2", sent());
    // Only id 2 is Bob, so the view yields his name in upper case.
    assertEquals(List.of("BOB"), column("SELECT up FROM shouting"));
  }

  @Test
  void createDatabaseText() throws Exception {
    // Passing null as the second argument gives back the CREATE DATABASE text unchanged.
    assertEquals("CREATE DATABASE IF NOT EXISTS sales DBURL = 'http://host/db', Owner = 'me'",
        StatementRewriter.rewrite("CREATE DATABASE IF NOT EXISTS sales DBURL = 'http://host/db', Owner = 'me'", null));
    // The relative DBURL is joined onto the base passed to write, and the = is written with spaces
    // around it.
    assertEquals("CREATE DATABASE sales DBURL = 'http://base/files/db'",
        new CreateDatabaseStatement().write(SqlTemplate.of("CREATE DATABASE sales DBURL='files/db'").getStatement(), "http://base/"));
  }

  @Test
  void columnDdlDialectReadsAndWritesColumns() throws Exception {
    ColumnDdlDialect dialect = new ColumnDdlDialect();
    // The bracketed name holds a double quote, which must be escaped when it is written back in
    // double quotes.
    SqlParser parser = new SqlParser("[a\"b] DECIMAL(10,2) PRIMARY KEY, note VARCHAR(MAX) NOT NULL");
    ColumnDefinition key = dialect.parseColumn(parser);
    // The comma between the two columns has to be consumed before the second parseColumn call.
    parser.expect(",");
    ColumnDefinition note = dialect.parseColumn(parser);
    // A default set after parsing is written as a DEFAULT clause after NOT NULL.
    note.defaultValue = "'none'";
    // PRIMARY KEY is not written inline. The key column gets NOT NULL, and the embedded quote is
    // doubled.
    assertEquals(" \"a\"\"b\" DECIMAL(10,2) NOT NULL", dialect.columnDefinition(key));
    assertEquals(" \"note\" VARCHAR(MAX) NOT NULL DEFAULT 'none'", dialect.columnDefinition(note));
    NodeList<ColumnDefinition> columns = new NodeList<ColumnDefinition>();
    columns.add(key);
    columns.add(note);
    // Only the column parsed with PRIMARY KEY appears in the clause, not note.
    assertEquals("PRIMARY KEY(\"a\"\"b\")", dialect.primaryKeyClause(columns));
    NodeList<Expression> args = new NodeList<Expression>();
    args.add(new ColumnExpression("x"));
    // NEGATE is written as a unary minus around the quoted argument.
    assertEquals("-(\"x\")", dialect.renderExpression(new FunctionCall("NEGATE", args)));
  }

  @Test
  void numbersComparedWithDecimalColumnsTakeTheLocale() throws Exception {
    connection.createStatement().executeUpdate("CREATE TABLE prices(id INT, price DECIMAL(10,2), label VARCHAR(10))");
    connection.createStatement().executeUpdate("INSERT INTO prices VALUES (1, 1234.50, '1234.5'), (2, 2.00, '2')");
    ConnectionConfig config = new ConnectionConfig();
    // Searching for ':' from index 5 skips the colon after "jdbc" and stops after the driver name,
    // so only the property list remains for applyConnectionString.
    config.applyConnectionString(url.substring(url.indexOf(':', 5) + 1) + ";Culture=de-DE");
    SynapseSession session = new SynapseSession(config);
    try {
      // price is DECIMAL and label is VARCHAR, so the same number is compared with two different
      // column types.
      SelectQuery query = (SelectQuery) SqlTemplate.of("SELECT id FROM prices WHERE price = 1234.5 AND label = 1234.5").getStatement();
      StatementRewriter.rewriteQuery(query, new ExecutionSession(session, new ConnectionSettings(config)));
      CompoundCriterion where = (CompoundCriterion) query.getWhere();
      // The literal next to the decimal column takes the culture's decimal comma.
      assertEquals("1234,5", ((Literal) ((Comparison) where.getLeft()).getRight()).toValue().asText(null));
      // Next to the text column, the literal keeps its point.
      assertEquals("1234.5", ((Literal) ((Comparison) where.getRight()).getRight()).toValue().asText(null));
      // SQL shows the number as T-SQL reads it.
      assertEquals("SELECT id FROM prices WHERE price = 1234.5 AND label = 1234.5", query.toString());
    } finally {
      // The session is closed even if the rewrite or an assertion throws.
      session.close();
    }
    try (Connection c = DriverManager.getConnection(url + ";Culture=de-DE")) {
      // Through the driver, the number on the left of = still matches row 1, which holds 1234.50.
      assertEquals(List.of(1), column(c, "SELECT id FROM prices WHERE 1234.5 = price"));
    }
  }

  @Test
  void localeNumbersKeepEveryDigit() throws Exception {
    connection.createStatement().executeUpdate("CREATE TABLE scores(id INT, score DOUBLE, pay DECIMAL(8,4))");
    // The rows differ only from the fifth decimal place, so any rounding of the literal would
    // change which rows pass.
    connection.createStatement().executeUpdate("INSERT INTO scores VALUES (1, 2.2499, 12.4999), (2, 2.24995, 12.49995)");
    try (Connection c = DriverManager.getConnection(url + ";Culture=de-DE")) {
      // Row 1 equals both bounds, so it fails >. Row 2 passes only because 2.2499 and 12.4999
      // reach the server with all their digits. Rounded to 2.25, the bound would exclude 2.24995.
      assertEquals(List.of(2), column(c, "SELECT id FROM scores WHERE score > 2.2499 AND pay > 12.4999"));
    }
  }

  @Test
  void sqlTextBuilderWritesTheClausesOfAParsedQuery() throws Exception {
    SelectQuery query = (SelectQuery) SqlTemplate.of("SELECT name AS who, UPPER(name), COUNT(id) FROM people AS p WHERE who = 'Ada' AND (n > 2 OR id = 7) "
        + "GROUP BY name, n ORDER BY name DESC, n OFFSET 5 ROWS FETCH NEXT 10 ROWS ONLY").getStatement();
    ConnectionConfig config = new ConnectionConfig();
    config.applyConnectionString(url.substring(url.indexOf(':', 5) + 1));
    SynapseSession session = new SynapseSession(config);
    FormatInfo types;
    try {
      // the column types of people, as the server gives them
      types = new ExecutionSession(session, new ConnectionSettings(config)).getColumnTypes(new TableResolver(query.getFrom())).get("people");
    } finally {
      session.close();
    }
    SqlTextBuilder builder = new SqlTextBuilder();
    // The predicate decides which calls are kept whole. COUNT(id) is refused, so its column id is
    // listed instead.
    assertEquals("name,UPPER(name),id", builder.buildSelectColumns((table, call) -> call.getName().equals("UPPER"), query));
    // name comes from both the aliased item and UPPER(name), yet it is listed once.
    assertEquals("name,id", builder.buildSelectColumns((table, call) -> false, query));
    assertEquals("*", builder.buildSelectColumns((table, call) -> false, (SelectQuery) SqlTemplate.of("SELECT * FROM people").getStatement()));
    // A kept call is written with its nested calls, without spaces.
    assertEquals("COALESCE(UPPER(name),id)", builder.buildSelectColumns((table, call) -> true, (SelectQuery) SqlTemplate.of("SELECT COALESCE(UPPER(name), id) FROM people").getStatement()));
    // the alias is read as its column; '7' compared with an INT column is a number
    assertEquals("([name] = 'Ada') AND (([n] > 2) OR ([id] = 7))", builder.buildCriteria(query, types, true));
    // PARAMETERIZED is a static generator whose parameter list collects values across calls.
    // Clearing it makes the numbering start at @p1.
    SqlGenerator.PARAMETERIZED.getParamContext().getParameters().clear();
    // The criteria SQL keeps the alias who and replaces each value with the next parameter name.
    assertEquals("((who = @p1) AND ((n > @p2) OR (id = @p3)))", builder.buildCriteriaSql(query, types));
    ParameterList parameters = SqlGenerator.PARAMETERIZED.getParamContext().getParameters();
    assertEquals("p1,p2,p3", builder.joinNames(parameters));
    // The values are listed in the same order as the names, p1 to p3.
    assertEquals("Ada,2,7", builder.joinValues(parameters));
    // The string value is reported as VARCHAR and both numbers as DECIMAL.
    assertEquals("VARCHAR,DECIMAL,DECIMAL", builder.joinEscapedNames(parameters));
    // The bracketed form adds ASC to n, which had no direction.
    assertEquals("[name] DESC, [n] ASC", builder.buildOrderBy(query, true));
    assertEquals("name, n", builder.buildGroupBy(query, false));
    // FETCH NEXT gives the limit and OFFSET gives the offset, both as text.
    assertEquals("10", builder.getLimit(query));
    assertEquals("5", builder.getOffset(query));
    SelectQuery top = (SelectQuery) SqlTemplate.of("SELECT TOP 3 id FROM people WHERE name IS NULL").getStatement();
    assertEquals("3", builder.getLimit(top));
    // With no OFFSET, the offset is the empty string, not null.
    assertEquals("", builder.getOffset(top));
    // IS NULL takes no value, so no parameter is added.
    assertEquals("(name IS NULL)", builder.buildCriteriaSql(top, types));
    // the statement in the default dialect, SQLite, whose names stand in double quotes
    assertEquals("SELECT \"id\" FROM \"people\" WHERE \"name\" IS NULL LIMIT 3", builder.toSql(top));
    // the parameterized generator writes the values as parameters and collects them
    parameters.clear();
    assertEquals("SELECT \"id\" FROM \"people\" WHERE \"name\" = @p1", SqlGenerator.PARAMETERIZED.generate(SqlTemplate.of("SELECT id FROM people WHERE name = 'Ada'").getStatement()));
    assertEquals("Ada", builder.joinValues(parameters));
    // The dotted name is split, and each part is quoted on its own.
    assertEquals("\"dbo\".\"people\"", builder.formatIdentifier("dbo.people"));
    // a table the driver reads with a query: that query, its table and its columns
    TableSource source = new TableSource("people", top);
    // A source defined by a query is read with that query's own SQL.
    assertEquals(builder.toSql(top), builder.getSourceTableSql(source));
    assertEquals("people", builder.getSourceName(source));
    // The columns are those the source query selects, bracketed.
    assertEquals("[id]", builder.getColumnNames(source));
  }

  @Test
  void sqlTextBuilderWritesBetweenWithItsTwoBounds() throws Exception {
    SelectQuery query = (SelectQuery) SqlTemplate.of("SELECT id FROM people WHERE n BETWEEN 5 AND 20").getStatement();
    SqlTextBuilder builder = new SqlTextBuilder();
    // An empty FormatInfo still writes both bounds of BETWEEN.
    assertEquals("[n] BETWEEN 5 AND 20", builder.buildCriteria(query, new FormatInfo(), true));
    SqlGenerator.PARAMETERIZED.getParamContext().getParameters().clear();
    // Each bound gets its own parameter.
    assertEquals("(n BETWEEN @p1 AND @p2)", builder.buildCriteriaSql(query, new FormatInfo()));
  }

  @Test
  void sqlTextBuilderWritesOffsetAndFetchAsSqliteReadsThem() throws Exception {
    SqlTextBuilder builder = new SqlTextBuilder();
    // TOP n is LIMIT n: sqlTextBuilderWritesTheClausesOfAParsedQuery
    assertEquals("SELECT \"id\" FROM \"people\" ORDER BY \"id\" LIMIT 4 OFFSET 2",
        builder.toSql((SelectQuery) SqlTemplate.of("SELECT id FROM people ORDER BY id OFFSET 2 ROWS FETCH NEXT 4 ROWS ONLY").getStatement()));
  }
}
