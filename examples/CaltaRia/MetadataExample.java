/*
 * Creates a schema with two tables, the second referencing the first, then reads them back through
 * DatabaseMetaData. For each table in the schema it prints the table's columns, then its primary
 * key, then the foreign keys it imports. Each inner result set is read while the outer tables
 * result set is still open on the same connection. The run creates the schema and tables and never
 * drops them.
 */
package CaltaRia;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

/**
 * Lists the tables, columns and keys of a schema it creates, through DatabaseMetaData:
 * MetadataExample jdbc:azuresynapse:Server=...
 */
public class MetadataExample
{
    public static void main(String[] args) throws Exception
    {
        try (Connection c = DriverManager.getConnection(args[0]))
        {
            Statement s = c.createStatement();
            s.executeUpdate("CREATE SCHEMA shop");
            s.executeUpdate("CREATE TABLE shop.customers(id INT IDENTITY PRIMARY KEY, name VARCHAR(40) NOT NULL)");
            s.executeUpdate("CREATE TABLE shop.orders(id INT PRIMARY KEY, customer_id INT REFERENCES shop.customers(id), total DECIMAL(10,2))");

            DatabaseMetaData meta = c.getMetaData();
            // "%" matches every table name, and null types means every table type.
            ResultSet tables = meta.getTables(null, "SHOP", "%", null);
            while (tables.next())
            {
                String table = tables.getString("TABLE_NAME");
                System.out.println(tables.getString("TABLE_TYPE") + " " + tables.getString("TABLE_SCHEM") + "." + table);
                // A null column pattern lists every column of the table.
                ResultSet columns = meta.getColumns(null, "SHOP", table, null);
                while (columns.next())
                    System.out.println("  " + columns.getString("COLUMN_NAME") + " " + columns.getString("TYPE_NAME") + "(" + columns.getInt("COLUMN_SIZE")
                        + ") nullable " + columns.getString("IS_NULLABLE") + ", identity " + columns.getString("IS_AUTOINCREMENT"));
                ResultSet keys = meta.getPrimaryKeys(null, "SHOP", table);
                while (keys.next())
                    System.out.println("  primary key " + keys.getString("PK_NAME") + " on " + keys.getString("COLUMN_NAME"));
                // Imported keys are the foreign keys this table holds, so only orders prints a
                // line here, for customer_id.
                ResultSet imported = meta.getImportedKeys(null, "SHOP", table);
                while (imported.next())
                    System.out.println("  " + imported.getString("FKCOLUMN_NAME") + " references " + imported.getString("PKTABLE_NAME") + "." + imported.getString("PKCOLUMN_NAME"));
            }
        }
    }
}
