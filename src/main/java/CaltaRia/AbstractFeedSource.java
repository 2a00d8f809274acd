/*
 * Gives a named schema node a feed data source: the constructor attaches the source and keeps it
 * for getDataSource, and subclasses supply the rows through getRows.
 */
package CaltaRia;

public abstract class AbstractFeedSource extends SchemaElement implements DataSourceProvider, SchemaNode {
   FeedDataSource dataSource;

   public AbstractFeedSource(String name, SchemaNode parent, FeedDataSource dataSource) {
      super(name, parent);
      this.attach(dataSource);
      this.dataSource = dataSource;
   }

   @Override
   protected ColumnMetadata createColumn(int index, int position) {
      String caption = this.getCaption();
      if (caption == null) {
         caption = "";
      }

      // Only the index and caption change per call; a null caption becomes an empty string, so
      // both caption slots always get a non-null value.
      return new ColumnInfo(index, "", "", caption, caption, this.getTableName(), this.getSchemaName(), 16, 0, 1, 0, 0, false, false, false, true, true, false, false, null, null, null);
   }

   @Override
   public FeedDataSource getDataSource() {
      return this.dataSource;
   }

   @Override
   public abstract RowSource getRows();
}
