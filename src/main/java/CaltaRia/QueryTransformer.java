package CaltaRia;

/**
 * Transformer that adds TABLE_NAME and TABLE_SCHEMA conditions for the
 * table found in a statement.
 */
final class QueryTransformer extends BaseTransformer {
   /**
    * creates a new QueryTransformer.
    * @param next next element in the transformer chain.
    */
   public QueryTransformer(BaseTransformer next) {
      super(next);
   }

   @Override
   public SqlTemplate transform(SqlTemplate orig) {
      // Collects the table the statement refers to; the filter is added only when one is found.
      TableCollector collector = new TableCollector();

      try {
         // compute detailed table collection
         ((SqlNode) orig.getStatement()).accept(collector);

         if (collector.isFound()) {
            new SchemaFilter(collector.getTableName(), collector.getSchemaName(), collector.getTableRef()).apply(orig);
         }
      } catch (Exception e) {
         // Errors are logged at level 2 and never stop the chain: the statement is always passed
         // to the next transformer.
         if (logger != null) {
            logger.log(Platform.getErrorMessage(e), 2, "SQL ", logSource);
         }
      }

      // pass updated/unchanged statement on
      return next != null ? next.transform(orig) : orig;
   }

   /**
    * Restricts a SELECT statement to rows whose TABLE_NAME and
    * TABLE_SCHEMA match the given table and schema.
    */
   class SchemaFilter extends BaseQueryRewriter {
      private final String tableName;
      private final String schemaName;
      private final TableReference sourceTable;

      public SchemaFilter(String tableName, String schemaName, TableReference source) {
         this.tableName = tableName;
         this.schemaName = schemaName;
         this.sourceTable = source;
      }

      /**
       * adds table and schema filter to the SELECT statement or
       * combines it with the existing condition by 'AND'.
       * @param select
       *            the SELECT statement to process
       * @return the changed select statement object
       * @throws Exception
       *             on internal errors (corrupted object)
       */
      @Override
      protected SelectQuery visitSelect(SelectQuery select) throws Exception {
         Expression where = select.getWhere();

         if (where != null) {
            // An existing WHERE clause of the source also gets the TABLE_NAME and TABLE_SCHEMA
            // condition, qualified like the one below.
            select.setWhere(new CompoundCriterion(where, LogicalOperator.And,
               new CompoundCriterion(
                  new Comparison(
                     new ColumnExpression(new TableReference(null, null, sourceTable.getAlias(), null),
                        "TABLE_NAME"),
                     ComparisonOperator.EQUAL,
                     new Literal(tableName)),
                  LogicalOperator.And,
                  new Comparison(
                     new ColumnExpression(new TableReference(null, null, sourceTable.getAlias(), null),
                        "TABLE_SCHEMA"),
                     ComparisonOperator.EQUAL,
                     new Literal(schemaName)))));
         }

         // AND condition on the table name and schema of the source table
         CompoundCriterion extra =
            new CompoundCriterion(
               new Comparison(new ColumnExpression(new TableReference(null, null, sourceTable.getAlias(), null), "TABLE_NAME"), ComparisonOperator.EQUAL, new Literal(tableName)),
               LogicalOperator.And,
               new Comparison(new ColumnExpression(new TableReference(null, null, sourceTable.getAlias(), null), "TABLE_SCHEMA"), ComparisonOperator.EQUAL, new Literal(schemaName)));

         // The existing condition stays on the left of the AND, so the original filter is
         // evaluated first.
         if (select.getWhere() != null)
            extra = new CompoundCriterion(select.getWhere(), LogicalOperator.And, extra);

         // the query keeps its place, with the new condition
         select.setWhere(extra);
         return select;
      }

      @Override
      protected NamedNode rewriteNode(NamedNode node) throws Exception {
         return super.rewriteNode(node);
      }
   }
}
