/*
 * Turns parsed statement trees, passed in as a Sink, into SQL text and comma-separated lists.
 * Whole statements go through generateSql, which takes the dialect from the shared Settings
 * instance. The other public methods each test the sink's runtime type and return a fixed fallback
 * ("", "*", "false" or null) when it does not match. WHERE text comes from two recursive walks
 * over CompoundCriterion and Comparison nodes: appendCriteriaNode inlines literal values, and
 * appendCriteriaNodeParam formats values through a ParamContext and uses java.sql.Types codes to
 * wrap dates and times. The class holds no instance state, so its methods can be called in any
 * order.
 */
package CaltaRia;

import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

public class SqlTextBuilder {

	public static final String TABLE                  = "Table";
	public static final String JOIN_TABLE             = "JoinTable";
	public static final String TEMP_SELECT_TABLE      = "TempSelectTable";
	public static final String QUERY                  = "Query";
	public static final String INSERT_SELECT          = "InsertSelect";
	public static final String UPSERT_SELECT          = "UpsertSelect";
	public static final String UPDATE_SELECT          = "UpdateSelect";
	public static final String DELETE_SELECT          = "DeleteSelect";
	public static final String ALIASED_QUERY          = "AliasedQuery";
	public static final String MS_QUERY               = "MSQuery";
	public static final String CRITERIA               = "Criteria";
	public static final String CRITERIA_Q             = "Criteriaq";
	public static final String CRITERIA_TEMP_DB       = "CriteriaTempDB";
	public static final String ORDER_BY               = "OrderBy";
	public static final String ORDER_BY_Q             = "OrderByq";
	public static final String GROUP_BY               = "GroupBy";
	public static final String GROUP_BY_Q             = "GroupByq";
	public static final String LIMIT                  = "Limit";
	public static final String OFFSET                 = "Offset";
	public static final String SELECT_COLUMNS         = "SelectColumns";
	public static final String PARAMETER_NAMES        = "ParameterNames";
	public static final String PARAMETER_VALUES       = "ParameterValues";
	public static final String PARAMETER_DATA_TYPES   = "ParameterDataTypes";
	public static final String IS_JOIN                = "IsJoin";
	public static final String IS_SCHEMA_ONLY         = "IsSchemaOnly";
	public static final String NULL_UPDATES           = "NullUpdates";
	public static final String BULK_OPERATION_COLUMNS = "BulkOperationColumns";
	public static final String TEMP_TABLE_COLUMNS     = "TempTableColumns";

	/**
	 * Returns the SQL for the TableSource's inner query, or null rather than "" when the sink is
	 * another type or has no query; the next three methods apply the same rule to JoinSource,
	 * QuerySource and AliasedQuerySource.
	 */
	public String getSourceTableSql(Sink sink) throws ExecException {
		if (sink instanceof TableSource && ((TableSource) sink).getQuery() != null) {
			return generateSql(((TableSource) sink).getQuery());
		}
		return null;
	}

	public String getJoinTableSql(Sink sink) throws ExecException {
		if (sink instanceof JoinSource && ((JoinSource) sink).getQuery() != null) {
			return generateSql(((JoinSource) sink).getQuery());
		}
		return null;
	}

	public String getQuerySql(Sink sink) throws ExecException {
		if (sink instanceof QuerySource && ((QuerySource) sink).getQuery() != null) {
			return generateSql(((QuerySource) sink).getQuery());
		}
		return null;
	}

	public String getAliasedQuerySql(Sink sink) throws ExecException {
		if (sink instanceof AliasedQuerySource && ((AliasedQuerySource) sink).getQuery() != null) {
			return generateSql(((AliasedQuerySource) sink).getQuery());
		}
		return null;
	}

	/**
	 * The type tests run in the order TableSource, AliasedQuerySource, QuerySource, JoinSource,
	 * and the first type that has a non-null query supplies the name; a sink matching none of them
	 * yields "".
	 */
	public String getSourceName(Sink sink) throws ExecException {
		String name = "";

		if (sink instanceof TableSource && ((TableSource) sink).getQuery() != null) {
			name = ((TableSource) sink).getQuery().getName();
		} else if (sink instanceof AliasedQuerySource && ((AliasedQuerySource) sink).getQuery() != null) {
			name = ((AliasedQuerySource) sink).getQuery().getName();
		} else if (sink instanceof QuerySource && ((QuerySource) sink).getQuery() != null) {
			name = ((QuerySource) sink).getQuery().getName();
		} else if (sink instanceof JoinSource && ((JoinSource) sink).getQuery() != null) {
			name = ((JoinSource) sink).getQuery().getName();
		}

		return name;
	}

	/**
	 * Renders the sink itself rather than an inner query, with no type test, unlike the getters
	 * above.
	 */
	public String toSql(Sink sink) throws ExecException {
		return generateSql(sink);
	}

	/**
	 * Parses the text as an SqlTemplate and formats it with the default generator; an exception
	 * from either step returns the name unchanged, so bad input never raises ExecException here.
	 */
	public String formatIdentifier(String name) throws ExecException {
		try {
			SqlTemplate template = SqlTemplate.parse(name);
			return SqlGenerator.DEFAULT.format(template);
		} catch (Exception e) {
			return name;
		}
	}

	/**
	 * Builds the select list for a SelectQuery. Wildcards are skipped. A function column is
	 * written whole when columnFilter accepts it for the sink's from-part; otherwise only the
	 * column names among its arguments are written. Plain names are written once each, and the
	 * shared list records what has been written. For example, columns a, a and a rejected SUM(b)
	 * give "a,b", and an accepted SUM(b) gives "a,SUM(b)".
	 */
	public String buildSelectColumns(ColumnFilter columnFilter, Sink sink) throws ExecException {
		StringBuffer buffer = new StringBuffer();

		if (sink instanceof SelectQuery && sink.getColumns() != null) {
			ArrayList list = new ArrayList();
			for (ColumnExpression column : sink.getColumns()) {
				if (column instanceof WildcardType) {
					continue;
				}

				if (column.getValue() instanceof FunctionCall) {
					FunctionCall functionColumn = (FunctionCall) column.getValue();
					if (columnFilter.accepts(sink.getFrom(), functionColumn)) {
						appendFunctionColumn(functionColumn, buffer);
					} else {
						appendNestedColumns(functionColumn, buffer, list);
					}
				} else if (!list.contains(column.getName())) {
					list.add(column.getName());
					if (buffer.length() > 0) {
						buffer.append(",");
					}
					buffer.append(column.getName());
				}
			}
		}

		// A non-SelectQuery sink, a null column list, or a list that yields no names gives "*".
		if (buffer.length() == 0) {
			buffer.append("*");
		}

		return buffer.toString();
	}

	/**
	 * Writes the criteria with values inlined. criteriaContext supplies each column's
	 * SystemDataType, which decides whether a literal is written as a string or a number, and
	 * quoteNames wraps column names in square brackets.
	 */
	public String buildCriteria(Sink sink, FormatInfo criteriaContext, boolean quoteNames) throws ExecException {
		StringBuilder builder = new StringBuilder();

		if (sink instanceof SelectQuery && sink.getWhere() != null) {
			appendCriteriaNode(sink.getWhere(), builder, criteriaContext, sink.getColumns(), quoteNames);
		}

		// strip the outer parentheses
		String s = builder.toString();
		// appendCriteriaNode always wraps its output in parentheses, so the first and last
		// characters are those: "(a = 1)" becomes "a = 1", and "((a = 1) AND (b = 2))" becomes "(a
		// = 1) AND (b = 2)". An empty builder stays "".
		if (s.length() > 2) {
			s = s.substring(1, s.length() - 1);
		}

		return s;
	}

	/**
	 * Parameterized counterpart of buildCriteria: values go through the PARAMETERIZED generator's
	 * ParamContext, column types come from criteriaContext as java.sql.Types codes, names are
	 * never bracketed, and the outer parentheses are kept.
	 */
	public String buildCriteriaSql(Sink sink, FormatInfo criteriaContext) throws ExecException {
		StringBuilder builder = new StringBuilder();

		if (sink instanceof SelectQuery && sink.getWhere() != null) {
			appendCriteriaNodeParam(sink.getWhere(), builder, SqlGenerator.PARAMETERIZED.getParamContext(), sink.getColumns(), criteriaContext);
		}

		return builder.toString();
	}

	/**
	 * Each item gets an explicit direction, so x ascending and y descending with quoteNames give
	 * "[x] ASC, [y] DESC"; a missing order list gives "".
	 */
	public String buildOrderBy(Sink sink, boolean quoteNames) throws ExecException {
		StringBuilder builder = new StringBuilder();

		if (sink instanceof SelectQuery && ((SelectQuery) sink).getOrderBy() != null) {
			NodeList nodeList = ((SelectQuery) sink).getOrderBy();

			int i = 0;

			for (SortItem orderItem : (NodeList<SortItem>) nodeList) {
				if (i++ != 0) {
					builder.append(", ");
				}

				if (quoteNames) {
					builder.append("[" + orderItem.getColumnName() + "]");
				} else {
					builder.append(orderItem.getColumnName());
				}

				builder.append( " " + (!orderItem.isDescending() ? "ASC" : "DESC"));
			}
		}
		return builder.toString();
	}

	/**
	 * Only ColumnExpression entries are written, and any other grouping expression is dropped
	 * without error.
	 */
	public String buildGroupBy(Sink sink, boolean quoteNames) throws ExecException {
		StringBuilder builder = new StringBuilder();

		if (sink instanceof SelectQuery && ((SelectQuery) sink).getGroupBy() != null) {
			NodeList nodeList = ((SelectQuery) sink).getGroupBy();

			int i = 0;

			for (Expression criteria : (NodeList<Expression>) nodeList) {
				if (criteria instanceof ColumnExpression) {
					// The counter moves only for entries that are written, so a skipped first
					// entry does not leave a leading ", ".
					if (i++ != 0) {
						builder.append(", ");
					}

					if (quoteNames) {
						builder.append("[" + ((ColumnExpression) criteria).getName() + "]");
					} else {
						builder.append(((ColumnExpression) criteria).getName());
					}
				}
			}
		}

		return builder.toString();
	}

	/**
	 * A negative limit yields "". Only a SelectQuery has one. A limit of 10
	 * gives "10", and 0 gives "0".
	 */
	public String getLimit(Sink sink) throws ExecException {
		String s = "";

		if (sink instanceof SelectQuery && ((SelectQuery) sink).getRowLimit() >= 0) {
			s = "" + ((SelectQuery) sink).getRowLimit();
		}

		return s;
	}

	/**
	 * Follows the same rules as getLimit: "" for a non-SelectQuery or a negative offset, otherwise
	 * the number as text, so 0 gives "0".
	 */
	public String getOffset(Sink sink) throws ExecException {
		String s = "";

		if (sink instanceof SelectQuery && (((SelectQuery) sink).getRowOffset() >= 0)) {
			s = "" + ((SelectQuery) sink).getRowOffset();
		}

		return s;
	}

	/**
	 * Names are joined with bare commas, with no spaces or quoting, so parameters id and name give
	 * "id,name"; a null or empty list gives "".
	 */
	public String joinNames(ParameterList parameterList) throws ExecException {
		String s = "";

		if (parameterList == null) {
			return s;
		}

		for (int i = 0; i < parameterList.size(); i++) {
			if (i > 0) {
				s = s + ",";
			}

			Parameter parameter = parameterList.get(i);
			s = s + parameter.getName();
		}

		return s;
	}

	/**
	 * String.valueOf writes a null parameter value as the text "null" before the array goes to
	 * Platform.join; a null list gives "".
	 */
	public String joinValues(ParameterList parameterList) throws ExecException {
		String s = "";

		if (parameterList == null) {
			return s;
		}

		int size = parameterList.size();
		String[] values = new String[size];
		for (int i = 0; i < size; i++) {
			values[i] = String.valueOf(parameterList.get(i).getValue());
		}

		return Platform.join(",", values, true);
	}

	/**
	 * Joins the escaped data type of each parameter, not its name, with commas; a null list gives
	 * "".
	 */
	public String joinEscapedNames(ParameterList parameterList) throws ExecException {
		String s = "";

		if (parameterList == null) {
			return s;
		}

		for (int i = 0; i < parameterList.size(); i++) {
			if (i > 0) {
				s = s + ",";
			}

			Parameter parameter = parameterList.get(i);
			s = s + ExpressionRenderer.escape(parameter.getDataType());
		}

		return s;
	}

	/**
	 * Returns the sink's own name for the six listed sink types and "" for any other; the name is
	 * not read from an inner query.
	 */
	public String getLastBulkValue(Sink sink) throws ExecException {
		if (!(sink instanceof SelectQuery) && !(sink instanceof TableSource) && !(sink instanceof JoinSource) && !(sink instanceof AliasedQuerySource)
				&& !(sink instanceof QuerySource) && !(sink instanceof FunctionSource)) {
			return "";
		}

		return sink.getName();
	}

	/**
	 * Answers with the text "true" or "false", not a boolean; "true" needs a SelectQuery whose
	 * index list is non-null and non-empty.
	 */
	public String hasBulkColumns(Sink sink) throws ExecException {
		String s = "false";

		if (sink instanceof SelectQuery && ((SelectQuery) sink).getIndexes() != null && ((SelectQuery) sink).getIndexes().size() > 0) {
			s = "true";
		}

		return s;
	}

	/**
	 * Uses the same test as hasBulkColumns. When the test fails, the result is the text "false"
	 * rather than ""; otherwise it is the index names joined by commas, such as "id,code".
	 */
	public String getNullParameterColumns(Sink sink) throws ExecException {
		String s = "false";

		if (sink instanceof SelectQuery && ((SelectQuery) sink).getIndexes() != null && ((SelectQuery) sink).getIndexes().size() > 0) {
			s = "";
			for (NamedNode indexInfo : ((SelectQuery) sink).getIndexes()) {
				if (s.length() > 0) {
					s = s + ",";
				}

				s = s + indexInfo.getName();
			}
		}

		return s;
	}

	/**
	 * For a QuerySource, lists the columns whose value is empty: a column flagged as a null value,
	 * or one that has a value that is null or is a Literal with a null raw value. Other sink types
	 * give "".
	 */
	public String getEmptyDefaultColumns(Sink sink) throws ExecException {
		StringBuffer buffer = new StringBuffer(200);

		if (sink instanceof QuerySource) {
			for (ColumnExpression column : ((QuerySource) sink).getColumns()) {
				boolean isEmpty = false;

				if (column.isNullValue()) {
					isEmpty = true;
				} else if (column.hasValue() && (column.getValue() == null || column.getValue() instanceof Literal)) {
					Literal literal = (Literal) column.getValue();
					if (literal == null || literal.getRawValue() == null) {
						isEmpty = true;
					}
				}

				if (isEmpty) {
					if (buffer.length() > 0) {
						buffer.append(",");
					}

					buffer.append(column.getName());
				}
			}
		}

		return buffer.toString();
	}

	/**
	 * Collects the columns of a QuerySource whose value, turned into a Value, reads as "" through
	 * asText(""); columns with a null value expression are skipped.
	 */
	public String getTempColumnNames(Sink sink) throws ExecException {
		StringBuilder builder = new StringBuilder(256);

		if (sink instanceof QuerySource) {
			for (ColumnExpression column : ((QuerySource) sink).getColumns()) {
				if (column.getValue() != null) {
					Value value = column.getValue().toValue();
					if (value != null && "".equals(value.asText(""))) {
						builder.append(column.getName()).append(",");
					}
				}
			}
		}

		// Each name was added with a trailing comma, which is cut here, so "a,b," becomes "a,b";
		// if nothing matched, the result is "".
		return (builder.length() > 0) ? builder.substring(0, builder.length() - 1) : "";
	}

	/**
	 * Reads the column names from the sink itself, except for an AliasedQuerySource, whose inner
	 * query supplies them; each source type still needs a non-null query. Names are bracketed and
	 * comma-joined, so id and name give "[id],[name]".
	 */
	public String getColumnNames(Sink sink) throws ExecException {
		NodeList nodeList = null;

		if (sink instanceof TableSource && ((TableSource) sink).getQuery() != null) {
			nodeList = ((TableSource) sink).getColumnNames();
		} else if (sink instanceof QuerySource && ((QuerySource) sink).getQuery() != null) {
			nodeList = ((QuerySource) sink).getColumnNames();
		} else if (sink instanceof JoinSource && ((JoinSource) sink).getQuery() != null) {
			nodeList = ((JoinSource) sink).getColumnNames();
		} else if (sink instanceof AliasedQuerySource && ((AliasedQuerySource) sink).getQuery() != null) {
			nodeList = ((AliasedQuerySource) sink).getQuery().getColumnNames();
		}

		if (nodeList != null) {
			StringBuilder builder = new StringBuilder();
			for (String s : (NodeList<String>) nodeList) {
				if (builder.length() > 0) {
					builder.append(",");
				}

				builder.append("[" + s + "]");
			}

			return builder.toString();
		}

		return "";
	}

	/**
	 * Gives the same output format as getColumnNames, but the names always come from the inner
	 * query, never from the sink.
	 */
	public String getQueryColumnNames(Sink sink) throws ExecException {
		NodeList nodeList = null;

		if (sink instanceof TableSource && ((TableSource) sink).getQuery() != null) {
			nodeList = ((TableSource) sink).getQuery().getColumnNames();
		} else if (sink instanceof QuerySource && ((QuerySource) sink).getQuery() != null) {
			nodeList = ((QuerySource) sink).getQuery().getColumnNames();
		} else if (sink instanceof JoinSource && ((JoinSource) sink).getQuery() != null) {
			nodeList = ((JoinSource) sink).getQuery().getColumnNames();
		} else if (sink instanceof AliasedQuerySource && ((AliasedQuerySource) sink).getQuery() != null) {
			nodeList = ((AliasedQuerySource) sink).getQuery().getColumnNames();
		}

		if (nodeList != null) {
			StringBuilder builder = new StringBuilder();
			for (String s : (NodeList<String>) nodeList) {
				if (builder.length() > 0) {
					builder.append(",");
				}

				builder.append("[" + s + "]");
			}

			return builder.toString();
		}

		return "";
	}

	/**
	 * Walks a function's arguments depth-first, descending into nested calls and writing the name
	 * of each other NamedNode argument once. Arguments that are not NamedNode are skipped. list is
	 * shared with buildSelectColumns, so duplicates are checked across the whole select list.
	 */
	private void appendNestedColumns(FunctionCall functionColumn, StringBuffer buffer, List list) {
		for (Expression argument : functionColumn.getArguments()) {
			if (argument instanceof NamedNode) {
				NamedNode column = (NamedNode) argument;
				if (column instanceof FunctionCall) {
					appendNestedColumns((FunctionCall) column, buffer, list);
				} else if (!list.contains(column.getName())) {
					list.add(column.getName());
					if (buffer.length() > 0) {
						buffer.append(",");
					}
					buffer.append(column.getName());
				}
			}
		}
	}

	/**
	 * Writes name(arg,...) for a function column, with a leading comma when the buffer already
	 * holds text. Arguments that are not NamedNode are skipped without a separator, because
	 * isFirst flips only when an argument is written.
	 */
	private void appendFunctionColumn(FunctionCall functionColumn, StringBuffer buffer) {
		if (buffer.length() > 0) {
			buffer.append(",");
		}

		boolean isFirst = true;

		buffer.append(functionColumn.getName() + "(");
		for (Expression argument : functionColumn.getArguments()) {
			if (argument instanceof NamedNode) {
				NamedNode column = (NamedNode) argument;
				if (isFirst == false) {
					buffer.append(",");
				} else {
					isFirst = false;
				}
				if (column instanceof FunctionCall) {
					// A nested call is rendered into its own buffer because this method prepends a
					// comma to a non-empty buffer, and the separator is already written above;
					// SUM(COALESCE(x,y)) therefore comes out as "SUM(COALESCE(x,y))".
					StringBuffer nested = new StringBuffer();
					appendFunctionColumn((FunctionCall) column, nested);
					buffer.append(nested);
				} else {
					buffer.append(column.getName());
				}
			}
		}
		buffer.append(")");
	}

	/**
	 * Renders the criteria tree with values inlined. A logical node becomes "(left AND right)" and
	 * a leaf becomes "(col OP value)". A node that is neither a CompoundCriterion nor a Comparison
	 * raises ClassCastException.
	 */
	private void appendCriteriaNode(Expression criteria, StringBuilder builder, FormatInfo criteriaContext, NodeList<ColumnExpression> nodeList, boolean quoteNames)
			throws ExecException {
		if (criteria instanceof CompoundCriterion) {
			CompoundCriterion compoundCriterion = (CompoundCriterion) criteria;
			builder.append("(");

			appendCriteriaNode(compoundCriterion.getLeft(), builder, criteriaContext, nodeList, quoteNames);

			builder.append(" ");

			switch (compoundCriterion.getOperator()) {
				case And:
					builder.append("AND ");
					break;

				case Or:
					builder.append("OR ");
					break;
			}

			appendCriteriaNode(compoundCriterion.getRight(), builder, criteriaContext, nodeList, quoteNames);
			builder.append(")");
		} else {
			Comparison comparison = (Comparison) criteria;
			String columnName = comparison.getColumnName();

			// resolve an alias to the selected column name
			for (ColumnExpression column : nodeList) {
				// The loop does not stop at a match, so when several plain columns carry the same
				// alias, the last one wins; columns whose value is a FunctionCall never replace
				// the name.
				if (!(column.getValue() instanceof FunctionCall) && columnName != null && columnName.equals(column.getAlias())) {
					columnName = column.getName();
				}
			}

			builder.append("(");

			if (quoteNames) {
				builder.append("[" + columnName + "]");
			} else {
				builder.append(columnName);
			}

			builder.append(" ").append(comparison.getOperator().text).append(" ");

			Expression rightCriteria = comparison.getRight();
			if (comparison.isRightLiteral()) {
				Literal literal = (Literal) comparison.getRight();

				if (literal != null && literal.getRawValue() != null) {
					ValueType type = ValueType.STRING;
					String systemType = "string";

					// The type lookup uses the name after alias resolution. SystemDataType is
					// lower-cased, so "String" keeps the literal a string, while a type such as
					// "Integer" makes it a number. A literal with a null raw value is left as it
					// was.
					if (criteriaContext.hasType(columnName)) {
						systemType = criteriaContext.getProperty(columnName, "SystemDataType").toLowerCase();
					}

					if (!systemType.equals("string")) {
						type = ValueType.NUMBER;
					}

					rightCriteria = new Literal(type, literal.getValue());
				}
			}

			// the two bounds of BETWEEN are written as x AND y, not as a list
			if (rightCriteria instanceof ValueList && comparison.getOperator().text.endsWith("BETWEEN")) {
				Expression[] bounds = ((ValueList) rightCriteria).getValues();
				// The list needs at least two values. The test matches both "BETWEEN" and "NOT
				// BETWEEN" and gives text such as "(age BETWEEN 1 AND 5)" when the bounds print as
				// 1 and 5.
				builder.append(bounds[0]).append(" AND ").append(bounds[1]);
			} else if (ParseUtil.isLiteral(rightCriteria)) {
				builder.append(((Literal) rightCriteria).toString());
			} else {
				// Any other expression is evaluated to a Value and formatted; a failure here is
				// rethrown as an ExecException that carries the described cause.
				try {
					builder.append(ValueFormatter.format(rightCriteria.toValue()));
				} catch (Exception e) {
					throw new ExecException("", ExceptionFormatter.describe(e), e);
				}
			}

			builder.append(")");
		}
	}

	/**
	 * Parameterized counterpart of appendCriteriaNode, with the same recursion and alias mapping;
	 * names are never bracketed, and the comparison's left side is written through
	 * appendCriteriaValue.
	 */
	private void appendCriteriaNodeParam(Expression criteria, StringBuilder builder, ParamContext paramContext, NodeList<ColumnExpression> nodeList,
			FormatInfo criteriaContext) throws ExecException {
		if (criteria instanceof CompoundCriterion) {
			CompoundCriterion compoundCriterion = (CompoundCriterion) criteria;
			builder.append("(");

			appendCriteriaNodeParam(compoundCriterion.getLeft(), builder, paramContext, nodeList, criteriaContext);

			builder.append(" ");

			switch (compoundCriterion.getOperator()) {
				case And:
					builder.append("AND ");
					break;

				case Or:
					builder.append("OR ");
					break;
			}

			appendCriteriaNodeParam(compoundCriterion.getRight(), builder, paramContext, nodeList, criteriaContext);
			builder.append(")");
		} else {
			Comparison comparison = (Comparison) criteria;
			// The left side must be a column or a function call. Its name is then mapped from alias
			// to selected column name, as in appendCriteriaNode.
			String columnName = ((NamedNode) comparison.getLeft()).getName();

			for (ColumnExpression column : nodeList) {
				if (!(column.getValue() instanceof FunctionCall) && columnName != null && columnName.equals(column.getAlias())) {
					columnName = column.getName();
				}
			}

			// java.sql.Types.VARCHAR unless the column type is known
			int columnType = Types.VARCHAR;

			// The type is looked up after alias mapping, so criteriaContext must key its types by
			// the selected column name for a match.
			if (criteriaContext.hasType(columnName)) {
				columnType = criteriaContext.getType(columnName);
			}

			builder.append("(");
			appendCriteriaValue(comparison, builder, paramContext, columnType);

			// A comparison whose operator is null or has empty text is written as just "(left)",
			// with no right side.
			if (comparison.getOperator() != null && comparison.getOperator().text.length() > 0) {
				builder.append(" ").append(comparison.getOperator().text).append(" ");
				appendCriteriaRightValue(comparison, builder, comparison.getRight(), paramContext, columnType);
			}

			builder.append(")");
		}
	}

	/**
	 * Writes the left side of a comparison: a function call as generated SQL, a literal through
	 * its own toSql, and anything else as a formatted Value. Date and time columns are wrapped in
	 * TIMESTAMP(...) or TIME(...) only when the right side is neither a literal nor a function
	 * call.
	 */
	private void appendCriteriaValue(Comparison comparison, StringBuilder builder, ParamContext paramContext, int columnType) throws ExecException {
		if (comparison.getLeft() instanceof FunctionCall) {
			SqlGenerator sqlGenerator;

			try {
				// Generating the SQL and reading it back are wrapped separately, and a failure in
				// either step becomes an ExecException carrying the cause.
				sqlGenerator = SqlGenerator.create();
				sqlGenerator.generate(comparison.getLeft());
			} catch (Exception e) {
				throw new ExecException("", ExceptionFormatter.describe(e), e);
			}

			try {
				builder.append(sqlGenerator.getSql());
			} catch (Exception e) {
				throw new ExecException("", ExceptionFormatter.describe(e), e);
			}
		} else if (comparison.isLeftLiteral()) {
			builder.append(((Literal) comparison.getLeft()).toSql(paramContext));
		} else {
			Value value = null;

			try {
				value = comparison.getLeft().toValue();
			} catch (Exception e) {
				throw new ExecException("", ExceptionFormatter.describe(e), e);
			}

			if ((columnType == Types.DATE || columnType == Types.TIMESTAMP) && (!comparison.isRightLiteral()) && !(comparison.getRight() instanceof FunctionCall)) {
				builder.append("TIMESTAMP(" + ValueFormatter.format(value, paramContext) + ")");
			} else if ((columnType == Types.TIME) && (!comparison.isRightLiteral()) && !(comparison.getRight() instanceof FunctionCall)) {
				builder.append("TIME(" + ValueFormatter.format(value, paramContext) + ")");
			} else {
				builder.append(ValueFormatter.format(value, paramContext));
			}

		}
	}

	/**
	 * Writes the right side. For BETWEEN it calls itself on each bound with the same comparison,
	 * so the FunctionCall test above still sees the whole right side, and each bound reaches the
	 * literal or value branches below.
	 */
	private void appendCriteriaRightValue(Comparison comparison, StringBuilder builder, Expression rightCriteria, ParamContext paramContext, int columnType)
			throws ExecException {
		if (comparison.getRight() instanceof FunctionCall) {
			try {
				builder.append(SqlGenerator.create().generate(comparison.getRight()));
			} catch (Exception e) {
				throw new ExecException("", ExceptionFormatter.describe(e), e);
			}
		} else {
			if (rightCriteria instanceof ValueList && comparison.getOperator().text.endsWith("BETWEEN")) {
				Expression[] bounds = ((ValueList) rightCriteria).getValues();
				appendCriteriaRightValue(comparison, builder, bounds[0], paramContext, columnType);
				builder.append(" AND ");
				appendCriteriaRightValue(comparison, builder, bounds[1], paramContext, columnType);
			} else if (ParseUtil.isLiteral(rightCriteria)) {
				builder.append(((Literal) rightCriteria).toSql(paramContext));
			} else {
				Value value = null;

				try {
					value = rightCriteria.toValue();
				} catch (Exception e) {
					throw new ExecException("", ExceptionFormatter.describe(e), e);
				}

				Value convertedValue = value;

				// A BOOLEAN column is written as a raw "1" or "0" and bypasses ValueFormatter;
				// asBoolean receives false as its fallback.
				if (columnType == Types.BOOLEAN) {
					try {
						convertedValue = new Value(ValueType.BOOLEAN, value.asBoolean(false) ? "1" : "0");
					} catch (Exception e) {
						throw new ExecException("", ExceptionFormatter.describe(e), e);
					}

					builder.append(convertedValue.asText(""));
				} else if ((columnType == Types.DATE || columnType == Types.TIMESTAMP || columnType == Types.TIME) && (!comparison.isRightLiteral()) && !(comparison.getRight() instanceof FunctionCall)) {
					DateTimeValue dateTimeValue = DateTimeValue.parse(value.asText(""));

					try {
						convertedValue = new Value(ValueType.STRING, dateTimeValue.format("yyyy-MM-dd HH:mm:ss"));
					} catch (Exception e) {
						throw new ExecException("", ExceptionFormatter.describe(e), e);
					}

					if (columnType == Types.DATE || columnType == Types.TIMESTAMP) {
						builder.append("TIMESTAMP(" + ValueFormatter.format(convertedValue, paramContext) + ")");
					} else {
						builder.append("TIME(" + ValueFormatter.format(convertedValue, paramContext) + ")");
					}
				} else {
					builder.append(ValueFormatter.format(value, paramContext));
				}
			}
		}
	}

	// Renders the sink with the configured dialect, SQLite when none is set.
	private String generateSql(Sink sink) throws ExecException {
		try {
			Object value = Settings.instance.getValue(SettingKey.Dialect);

			if (null == value) {
				return SqlGenerator.forDialect("Sqlite").generateStatement(sink);
			}

			// A DialectBase object is passed on as is. Any other non-null setting is cast to a
			// String dialect name, and a failed cast, like any other error here, is rethrown as an
			// ExecException.
			if (value instanceof DialectBase) {
				return SqlGenerator.forDialect((DialectBase) value).generateStatement(sink);
			}

			return SqlGenerator.forDialect((String) value).generateStatement(sink);
		} catch (Exception e) {
			throw new ExecException("", ExceptionFormatter.describe(e), e);
		}
	}
}
