/*
 * Works through the driver over a JDBC URL given as the only argument. It creates a books table,
 * inserts one row through a prepared statement, then reuses that statement for a batch of three
 * whose second row repeats key 1. It bulk-inserts two more rows through BulkInsertStatement and
 * finally selects what is there. The try-with-resources closes the connection when the run ends or
 * fails.
 */
package CaltaRia;

import java.math.BigDecimal;
import java.sql.BatchUpdateException;
import java.sql.Connection;
import java.sql.Date;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Types;
import java.util.Arrays;
import java.util.Vector;

/**
 * Prepared statements, batches and a bulk insert through the driver: JdbcExample jdbc:azuresynapse:Server=...
 */
public class JdbcExample
{
    public static void main(String[] args) throws Exception
    {
        try (Connection c = DriverManager.getConnection(args[0]))
        {
            Statement s = c.createStatement();
            s.executeUpdate("CREATE TABLE books(id INT PRIMARY KEY, title VARCHAR(40), price DECIMAL(8,2), published DATE)");

            PreparedStatement insert = c.prepareStatement("INSERT INTO books VALUES (?, ?, ?, ?)");
            insert.setInt(1, 1);
            insert.setString(2, "Dune");
            insert.setBigDecimal(3, new BigDecimal("9.99"));
            insert.setDate(4, Date.valueOf("1965-08-01"));
            // executeUpdate returns the number of rows changed, 1 here.
            System.out.println("Inserted " + insert.executeUpdate());

            // A batch of three; the second repeats a key and fails.
            for (int id : new int[] { 2, 1, 3 })
            {
                insert.setInt(1, id);
                insert.setString(2, "Book " + id);
                // JDBC parameters keep their values until replaced, so price and date are set to
                // NULL explicitly for every batch row.
                insert.setNull(3, Types.DECIMAL);
                insert.setNull(4, Types.DATE);
                insert.addBatch();
            }
            try
            {
                // Which counts the exception carries depends on the driver: either the counts up
                // to the failing row, or one per row with the failed ones marked.
                insert.executeBatch();
            }
            catch (BatchUpdateException e)
            {
                System.out.println("Batch counts " + Arrays.toString(e.getUpdateCounts()) + ": " + e.getMessage());
            }

            // A bulk insert of two more rows, through the TDS bulk load.
            ColumnDefinition[] columns = new ColumnDefinition[] { new ColumnDefinition(), new ColumnDefinition() };
            // Only the names are set; each name pairs with the same position in the row vectors
            // below.
            columns[0].name = "id";
            columns[1].name = "title";
            Vector<Vector> rows = new Vector<Vector>();
            // Each row is a Vector of values in column order: id first, then title.
            rows.add(new Vector<Object>(Arrays.asList(4, "Emma")));
            rows.add(new Vector<Object>(Arrays.asList(5, "Ulysses")));
            // The Agent writes log messages of level 5 and below to standard output.
            ExecutionResult result = new BulkInsertStatement(new DbConnection(c), new Agent(System.out, 5), 100)
                .execute(new DataTable(columns, rows), new TableReference(null, null, "books", null), columns, new Integer[] { 0, 1 }, new QueryOptions());
            System.out.println("Bulk inserted " + result.rowCount);

            PreparedStatement select = c.prepareStatement("SELECT id, title, price, published FROM books WHERE id <= ? ORDER BY id");
            // The bound of 5 covers every id this run can insert; rows 2 and 3 show up only if the
            // driver kept them after the failed batch, with null price and date.
            select.setInt(1, 5);
            ResultSet rs = select.executeQuery();
            while (rs.next())
                System.out.println(rs.getObject(1) + " | " + rs.getObject(2) + " | " + rs.getObject(3) + " | " + rs.getObject(4));
        }
    }
}
