/*
 * Checks the metadata the driver reports for schemas, tables, columns, keys, indexes and
 * procedures, all created once in start and read by every test through the static connection and
 * meta fields. It also drives helper classes directly: a column list, information-schema filters,
 * the query transformer, a character-set table and a table-row filter. Result sets are read
 * through rows, which turns each row into one space-joined string and closes the set.
 */
package CaltaRia;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Database metadata through the driver, on tables, keys and procedures each test creates.
 */
class MetadataTest {

  /**
   * Shared by all tests; start opens them once and stop closes the connection before the server.
   */
  static TdsServerStub server;
  static Connection connection;
  static DatabaseMetaData meta;

  @BeforeAll
  static void start() throws Exception {
    // The server is started with port 0, and the URL uses the port getPort reports.
    // RemarksReporting=MS_Description is set because the tests expect the COMMENT ON texts back in
    // REMARKS.
    server = TdsServerStub.start(0, "test", "test");
    connection = DriverManager.getConnection("jdbc:azuresynapse:Server=127.0.0.1;Port=" + server.getPort()
        + ";User=test;Password=test;Database=metatest;RemarksReporting=MS_Description");
    Statement s = connection.createStatement();
    s.executeUpdate("CREATE SCHEMA shop");
    s.executeUpdate("CREATE TABLE shop.dept(id INT IDENTITY PRIMARY KEY, name VARCHAR(30) NOT NULL)");
    s.executeUpdate("CREATE TABLE shop.emp(id INT PRIMARY KEY, dept_id INT REFERENCES shop.dept(id), salary DECIMAL(10,2))");
    s.executeUpdate("CREATE INDEX emp_salary ON shop.emp(salary)");
    s.executeUpdate("COMMENT ON COLUMN shop.emp.salary IS 'monthly pay'");
    s.executeUpdate("COMMENT ON TABLE shop.emp IS 'staff'");
    // The two procedures checked later: pause takes a long, digits takes a String.
    s.executeUpdate("CREATE ALIAS shop.pause FOR 'java.lang.Thread.sleep(long)'");
    s.executeUpdate("CREATE ALIAS shop.digits FOR 'java.lang.Integer.parseInt(java.lang.String)'");
    // LINE exists as a keyed table in DEPOT and as an unkeyed one without a schema, for the key
    // lookup that names no schema. The quoted name holding a quote and a percent sign tests how
    // names are escaped.
    s.executeUpdate("CREATE SCHEMA depot");
    s.executeUpdate("CREATE TABLE depot.line(a INT NOT NULL, b INT NOT NULL, PRIMARY KEY(b, a))");
    s.executeUpdate("CREATE TABLE line(a INT, b INT)");
    s.executeUpdate("CREATE TABLE depot.\"O'K%\"(n INT IDENTITY)");
    meta = connection.getMetaData();
  }

  @AfterAll
  static void stop() throws Exception {
    connection.close();
    server.close();
  }

  /** Each row of the result as the values of the columns named */
  static List<String> rows(ResultSet rs, String... columns) throws Exception {
    // A null value is appended as the word null, so a missing remark still takes a place in the
    // row string.
    List<String> rows = new ArrayList<String>();
    while (rs.next()) {
      StringBuilder row = new StringBuilder();
      for (String column : columns)
        row.append(row.length() == 0 ? "" : " ").append(rs.getString(column));
      rows.add(row.toString());
    }
    rs.close();
    return rows;
  }

  @Test
  void tablesOfASchema() throws Exception {
    // Names created in lower case come back in upper case, and DEPT has no comment, so its REMARKS
    // reads null.
    assertEquals(List.of("SHOP DEPT TABLE null", "SHOP EMP TABLE staff"),
        rows(meta.getTables(null, "SHOP", "%", new String[] { "TABLE" }), "TABLE_SCHEM", "TABLE_NAME", "TABLE_TYPE", "REMARKS"));
  }

  @Test
  void columnsWithKeyIdentityAndComment() throws Exception {
    // ID, declared INT IDENTITY PRIMARY KEY, is reported as not nullable and auto-incrementing
    // with size 10.
    assertEquals(List.of("ID int 10 NO YES null", "NAME varchar 30 NO NO null"),
        rows(meta.getColumns(null, "SHOP", "DEPT", null), "COLUMN_NAME", "TYPE_NAME", "COLUMN_SIZE", "IS_NULLABLE", "IS_AUTOINCREMENT", "REMARKS"));
    // SAL% matches only SALARY, the third column of EMP; its DECIMAL(10,2) gives size 10 and 2
    // decimal digits.
    ResultSet rs = meta.getColumns(null, "SHOP", "EMP", "SAL%");
    assertTrue(rs.next());
    assertEquals(Types.DECIMAL, rs.getInt("DATA_TYPE"));
    assertEquals(10, rs.getInt("COLUMN_SIZE"));
    assertEquals(2, rs.getInt("DECIMAL_DIGITS"));
    assertEquals("monthly pay", rs.getString("REMARKS"));
    assertEquals(3, rs.getInt("ORDINAL_POSITION"));
    assertFalse(rs.next());
    // The escaped underscore matches only a literal underscore in the column pattern.
    assertEquals(List.of("DEPT_ID"), rows(meta.getColumns(null, "SHOP", "EMP", "DEPT\\_ID"), "COLUMN_NAME"));
    // The bound identity query takes the name as a parameter of sp_executesql.
    assertEquals(List.of("O'K% N YES"), rows(meta.getColumns(null, "DEPOT", "O'K%", null), "TABLE_NAME", "COLUMN_NAME", "IS_AUTOINCREMENT"));
  }

  @Test
  void primaryKeys() throws Exception {
    // EMP's single-column key has KEY_SEQ 1.
    assertEquals(List.of("EMP ID 1"), rows(meta.getPrimaryKeys(null, "SHOP", "EMP"), "TABLE_NAME", "COLUMN_NAME", "KEY_SEQ"));
    // The place in the key, not in the table; a table of the same name in another schema has no key
    assertEquals(List.of("DEPOT A 2", "DEPOT B 1"), rows(meta.getPrimaryKeys(null, null, "LINE"), "TABLE_SCHEM", "COLUMN_NAME", "KEY_SEQ"));
  }

  @Test
  void importedAndExportedKeys() throws Exception {
    // The same foreign key, EMP.DEPT_ID to DEPT.ID, is expected from both ends, and DEPT imports
    // none.
    List<String> keys = List.of("DEPT ID EMP DEPT_ID 1");
    String[] columns = { "PKTABLE_NAME", "PKCOLUMN_NAME", "FKTABLE_NAME", "FKCOLUMN_NAME", "KEY_SEQ" };
    assertEquals(keys, rows(meta.getImportedKeys(null, "SHOP", "EMP"), columns));
    assertEquals(keys, rows(meta.getExportedKeys(null, "SHOP", "DEPT"), columns));
    assertEquals(List.of(), rows(meta.getImportedKeys(null, "SHOP", "DEPT"), columns));
  }

  @Test
  void indexes() throws Exception {
    // With unique=false the non-unique EMP_SALARY is listed with NON_UNIQUE 1; with unique=true
    // only one row remains.
    List<String> indexes = rows(meta.getIndexInfo(null, "SHOP", "EMP", false, true), "INDEX_NAME", "COLUMN_NAME", "NON_UNIQUE");
    assertTrue(indexes.contains("EMP_SALARY SALARY 1"), indexes.toString());
    assertEquals(1, rows(meta.getIndexInfo(null, "SHOP", "EMP", true, true), "COLUMN_NAME").size());
  }

  @Test
  void proceduresAndTheirParameters() throws Exception {
    assertEquals(List.of("SHOP PAUSE"), rows(meta.getProcedures(null, "SHOP", "%"), "PROCEDURE_SCHEM", "PROCEDURE_NAME"));
    // COLUMN_TYPE 1 is the JDBC value for an input parameter; the long becomes bigint and the
    // String becomes varchar.
    assertEquals(List.of("P1 1 bigint"), rows(meta.getProcedureColumns(null, "SHOP", "PAUSE", null), "COLUMN_NAME", "COLUMN_TYPE", "TYPE_NAME"));
    assertEquals(List.of("P1 varchar"), rows(meta.getProcedureColumns(null, "SHOP", "DIGITS", null), "COLUMN_NAME", "TYPE_NAME"));
  }

  @Test
  void schemasAndCatalogs() throws Exception {
    assertTrue(rows(meta.getSchemas(), "TABLE_SCHEM").contains("SHOP"));
    // The only catalog is the database named in the URL, in upper case.
    assertEquals(List.of("METATEST"), rows(meta.getCatalogs(), "TABLE_CAT"));
  }

  @Test
  void aFilterThatMatchesNothing() throws Exception {
    // Filters that match nothing give empty results, not errors, and this holds for a name with a
    // quote in it.
    assertEquals(List.of(), rows(meta.getTables(null, "SHOP", "NOTHING%", null), "TABLE_NAME"));
    assertEquals(List.of(), rows(meta.getColumns(null, "NOSCHEMA", null, null), "COLUMN_NAME"));
    assertEquals(List.of(), rows(meta.getTables(null, null, "it's", new String[] { "TABLE", "VIEW" }), "TABLE_NAME"));
  }

  @Test
  void columnListByPositionAndName() throws Exception {
    // getName takes a zero-based position, so 1 gives the second column, and the name lookups
    // ignore case, so NAME finds name. An unknown name or position 2 of two columns throws
    // FeedException.
    ColumnList list = new ColumnList(new ForeignKeyRow[] {
        new ForeignKeyRow("id", "int", null, "Id", null, null, null, null, null, null, 10, null),
        new ForeignKeyRow("name", "varchar", "''", "Name", "n", "who", null, "people", null, null, 30, null) });
    assertEquals("name", list.getName(1));
    assertEquals("varchar", list.getType("NAME"));
    assertEquals("who", list.getComment("name"));
    assertEquals(10, list.getPrecision("id"));
    assertEquals(2, list.getColumns().length);
    assertThrows(FeedException.class, () -> list.getColumn("missing"));
    assertThrows(FeedException.class, () -> list.getLabel(2));
  }

  @Test
  void informationSchemaFilterReadsTheNamesAQueryAsksFor() throws Exception {
    // From a WHERE clause holding both 'x' = TABLE_NAME and TABLE_NAME = 'emp', the filter reports
    // emp.
    InformationSchemaFilter tables = new InformationSchemaFilter();
    ((SqlNode) SqlTemplate.of("SELECT * FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_SCHEMA = 'shop' AND 'x' = TABLE_NAME AND TABLE_NAME = 'emp'").getStatement()).accept(tables);
    assertEquals("shop", tables.getSchemaName());
    assertEquals("emp", tables.getTableName());

    // Built for PARAMETERS, the filter reads SPECIFIC_SCHEMA and SPECIFIC_NAME; ROUTINE_SCHEMA =
    // 'other' does not change the schema it reports.
    InformationSchemaFilter parameters = new InformationSchemaFilter("PARAMETERS");
    ((SqlNode) SqlTemplate.of("SELECT * FROM INFORMATION_SCHEMA.PARAMETERS WHERE SPECIFIC_SCHEMA = 'shop' AND SPECIFIC_NAME = 'pause' AND ROUTINE_SCHEMA = 'other'").getStatement()).accept(parameters);
    assertEquals("shop", parameters.getSchemaName());
    assertEquals("pause", parameters.getTableName());
  }

  @Test
  void queryTransformerRestrictsAQueryToTheTableItReads() throws Exception {
    // transform appends conditions that tie COLUMNS to its own name and schema, so run on the
    // server the query returns only the row for the TABLE_SCHEMA column of COLUMNS itself.
    SqlTemplate template = new QueryTransformer(null).transform(SqlTemplate.of(
        "SELECT TABLE_NAME, COLUMN_NAME FROM INFORMATION_SCHEMA.COLUMNS WHERE COLUMN_NAME = 'TABLE_SCHEMA'"));
    String sql = template.toSql();
    assertTrue(sql.endsWith("WHERE COLUMN_NAME = 'TABLE_SCHEMA' AND COLUMNS.TABLE_NAME = 'COLUMNS' AND COLUMNS.TABLE_SCHEMA = 'INFORMATION_SCHEMA'"
        + " AND COLUMNS.TABLE_NAME = 'COLUMNS' AND COLUMNS.TABLE_SCHEMA = 'INFORMATION_SCHEMA'"), sql);
    assertEquals(List.of("COLUMNS TABLE_SCHEMA"), rows(connection.createStatement().executeQuery(sql), "TABLE_NAME", "COLUMN_NAME"));
    // In a join the filter names only the table it restricts
    sql = new QueryTransformer(null).transform(SqlTemplate.of("SELECT COLUMNS.TABLE_NAME, COLUMN_NAME FROM INFORMATION_SCHEMA.COLUMNS"
        + " JOIN INFORMATION_SCHEMA.TABLES ON COLUMNS.TABLE_NAME = TABLES.TABLE_NAME WHERE COLUMN_NAME = 'TABLE_SCHEMA'")).toSql();
    assertEquals(List.of("COLUMNS TABLE_SCHEMA"), rows(connection.createStatement().executeQuery(sql), "TABLE_NAME", "COLUMN_NAME"));
    // A table with an alias is named by its alias
    sql = new QueryTransformer(null).transform(SqlTemplate.of("SELECT c.TABLE_NAME, c.COLUMN_NAME FROM INFORMATION_SCHEMA.COLUMNS c WHERE c.COLUMN_NAME = 'TABLE_SCHEMA'")).toSql();
    assertEquals(List.of("COLUMNS TABLE_SCHEMA"), rows(connection.createStatement().executeQuery(sql), "TABLE_NAME", "COLUMN_NAME"));
    // A statement that is no query passes on unchanged
    assertEquals("DROP TABLE shop.emp", new QueryTransformer(null).transform(SqlTemplate.of("DROP TABLE shop.emp")).toSql());
  }

  @Test
  void characterSetsAsATable() throws Exception {
    // Four varchar columns are named in the order of the table's values; of the 41 rows, row 29 is
    // expected to be utf8mb4 with a maximum length of 4.
    String[] names = { "CHARACTER_SET_NAME", "DEFAULT_COLLATE_NAME", "DESCRIPTION", "MAXLEN" };
    ColumnInfo[] columns = new ColumnInfo[names.length];
    for (int i = 0; i < names.length; i++)
      columns[i] = new ColumnInfo(i, null, null, null, "varchar", names[i], null, Types.VARCHAR, 64, 0, 1, 1, false, false, false, false, false, false, false, null, null, null);
    DataTable table = new CharsetList(columns).build();
    assertEquals(41, table.getRowCount());
    assertEquals("MAXLEN", table.getColumns()[3].getName());
    assertEquals(List.of("utf8mb4", "utf8mb4_general_ci", "UTF-8 Unicode", "4"),
        List.of(table.getValue(29, 0), table.getValue(29, 1), table.getValue(29, 2), table.getValue(29, 3)));
  }

  @Test
  void tableRowFilterDefaultsAndCutsNames() throws Exception {
    // With FLAG_TWO, default dbo and maximum length 8, a table without a schema loses its catalog,
    // gets dbo, has customer_orders cut to customer, and keeps the full name as its alias. A table
    // that already has a schema and no catalog is returned as the same object.
    TableRowFilter filter = new TableRowFilter();
    filter.setMask(TableRowFilter.FLAG_TWO);
    filter.setDefaultName("dbo");
    filter.setMaxLength(8);
    TableRef table = filter.filterTable(new TableRef("db", null, "customer_orders", null, "TABLE", null, null, null, null));
    assertEquals(Arrays.asList(null, "dbo", "customer", "customer_orders"), Arrays.asList(table.getCatalog(), table.getSchema(), table.getName(), table.getAlias()));
    TableRef kept = new TableRef(null, "shop", "orders", null, "TABLE", null, null, null, null);
    assertSame(kept, filter.filterTable(kept));

    // filterEntry changes a copy: the returned entry has no catalog, while the cached definition
    // still holds db.
    SchemaDefinition cached = new SchemaDefinition(new TableRef("db", "shop", "orders", null, "TABLE", null, null, null, null));
    MetadataEntry entry = filter.filterEntry(new SchemaEntry("orders", new SchemaHolder(cached)));
    assertNull(((SchemaHolder) entry.getValue()).getSchema().table.getCatalog());
    assertEquals("db", cached.table.getCatalog());
  }
}
