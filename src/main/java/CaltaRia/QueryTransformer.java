package CaltaRia;

/**
 * Transformer that adds TABLE_NAME and TABLE_SCHEMA conditions for the
 * table found in a statement.
 */
final class QueryTransformer extends BaseTransformer {
   /**
    * creates a new QueryTransformer.
    * @param n next element in the transformer chain.
    */
   public QueryTransformer(BaseTransformer n) {
      super(n);
   }

   @Override
   public SqlTemplate transform(SqlTemplate orig) {
      // Collects the table the statement refers to; the filter is added only when one is found.
      TableCollector t = new TableCollector();

      try {
         // compute detailed table collection
         orig.getStatement().accept(t);

         if (t.isFound()) {
            new SchemaFilter(t.getTableName(), t.getSchemaName(), t.getTableRef()).apply(orig);
         }
      } catch (Exception e) {
         // Errors are logged at level 2 and never stop the chain: the statement is always passed
         // to the next transformer.
         if (logger != null) {
            logger.log(2, logSource, Platform.getErrorMessage(e));
         }
      }

      // pass updated/unchanged statement on
      return next != null ? next.transform(orig) : orig;
   }

   /**
    * Restricts a SELECT statement to rows whose TABLE_NAME and
    * TABLE_SCHEMA match the given table and schema.
    */
   class SchemaFilter extends BaseVisitor {
      private final Name tableName;
      private final Name schemaName;
      private final TableRef sourceTable;

      public SchemaFilter(Name tableName, Name schemaName, TableRef source) {
         this.tableName = tableName;
         this.schemaName = schemaName;
         this.sourceTable = source;
      }

      /**
       * adds table and schema filter to the SELECT statement or
       * combines it with the existing condition by 'AND'.
       * @param st
       *            the SELECT statement to process
       * @return the changed select statement object
       * @throws Exception
       *             on internal errors (corrupted object)
       */
      @Override
      protected SelectStatement visitSelect(SelectStatement st) throws Exception {
         WhereClause wc = st.getSource().getWhereClause();

         if (wc != null) {
            // An existing WHERE clause of the source also gets an unqualified TABLE_NAME and
            // TABLE_SCHEMA condition.
            wc.addCondition(
               new Condition(
                  new Comparison(
                     new ColumnRef(
                        "TABLE_NAME"),
                     Operator.EQUAL,
                     new Literal(tableName)),
                  LogicalOperator.And,
                  new Comparison(
                     new ColumnRef(
                        "TABLE_SCHEMA"),
                     Operator.EQUAL,
                     new Literal(schemaName))));
         }

         // AND condition on the table name and schema of the source table
         Condition extra =
            new Condition(
               new Comparison(new ColumnRef(new TableRef(sourceTable.getName()), "TABLE_NAME"), Operator.EQUAL, new Literal(tableName)),
               LogicalOperator.And,
               new Comparison(new ColumnRef(new TableRef(sourceTable.getName()), "TABLE_SCHEMA"), Operator.EQUAL, new Literal(schemaName)));

         // The existing condition stays on the left of the AND, so the original filter is
         // evaluated first.
         if (st.getCondition() != null)
            extra = new Condition(st.getCondition(), LogicalOperator.And, extra);

         // create new object to enable visitor to replace this expression
         return new SelectStatement(st.getColumns(), st.getSource(), extra);
      }

      @Override
      protected ResultNode visitResult(ResultNode node) throws Exception {
         return super.visitResult(node);
      }
   }
}
