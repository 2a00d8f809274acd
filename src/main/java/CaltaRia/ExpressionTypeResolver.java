/*
 * Works out the SQL type of a generic EXPR function node and caches it on first use.
 */
package CaltaRia;

import java.util.List;

/*package-private*/ final class ExpressionTypeResolver extends FunctionExpression
{
	
	private SqlTypeInfo cachedType;
	
	public ExpressionTypeResolver(ColumnSet columns, List<ParameterExpression> parameters)
	{
		super(columns, "EXPR", parameters);
	}
	
	@Override
	public SqlTypeInfo resolveType(ExpressionContext resolver)
		throws Exception
	{
		// Computed once; later calls return the cached type even with a different resolver.
		if (this.cachedType == null)
		{
			int sqlType = -99;
			ColumnMetadata column = resolver.findColumn((Expression)source);
			if (column != null)
			{
				sqlType = column.getDataType();
			}
			else
			{
				// With no matching column, three arguments mean an operator and two operands.
				// CONCAT gives 12. PLUS gives 12 when either operand is 12, for example operands 4
				// and 12, and 8 otherwise. Other operators give 8. One argument passes its own
				// type through, and any other count leaves -99.
				int parameterCount = getArgumentCount();
				if (parameterCount == 3)
				{
                    String operatorText = (String)getArgument(0).evaluate(resolver, null);
					if (Operators.parse(operatorText) == OperatorType.CONCAT) {
						sqlType = 12;
					} else if (OperatorType.PLUS == Operators.parse(operatorText)) {
		               	if (getArgument(1).resolveType(resolver).sqlType == 12) {
		               		sqlType = 12;
		               	} else if (getArgument(2).resolveType(resolver).sqlType == 12) {
		               		sqlType = 12;
		               	} else {
		               		sqlType = 8;
		               	}
		            } else {
		            	sqlType = 8;
		            }
				}
				else if (parameterCount == 1)
				{
					sqlType = getArgument(0).resolveType(resolver).sqlType;
				}
			}
			int[] additionalTypeInfo = SqlTypes.getTypeDetails(resolver.getDialect(), sqlType, null, null, null, false);
			this.cachedType = new SqlTypeInfo(sqlType, additionalTypeInfo[0], additionalTypeInfo[1], additionalTypeInfo[2]);
		}
		return this.cachedType;
	}
	
}
