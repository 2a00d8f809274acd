package CaltaRia;

/*package-private*/ final class HavingFilter extends ExpressionRewriter
{

	private ItemList<SqlExpression> havingCandidates;
	private final ItemList<SqlExpression> source;

	/**
	 * Keeps only the aliased select items. The field stays null when none exist, which makes
	 * rewriting a no-op.
	 */
	public HavingFilter(ItemList<SqlExpression> source)
	{
		this.source = source;
		for (SqlExpression column : this.source) {
			if (column.hasAlias()) {
				if (havingCandidates == null) {
					havingCandidates = new ItemList<SqlExpression>();
				}
				havingCandidates.add(column);
			}
		}
	}

	/**
	 * This works only in the top-level context inside HAVING. An unqualified column reference
	 * named like an alias becomes an expression built from the first matching select item.
	 * Qualified references are kept, and the base class walks other expressions.
	 */
	@Override
	protected SqlExpression rewriteExpression(SqlExpression expression)
		throws Exception
	{
		if (havingCandidates == null)
		{
			return expression;
		}

		if ((contextStack.empty()) || (contextStack.peek().clauseType == Reference.NONE))
		{
			if (currentClause == Reference.HAVING)
			{
				if ((expression instanceof ColumnReference))
				{
					if (expression.getTableName() != null) {
						return expression;
					}

					SqlExpression match = null;
					for (SqlExpression column : havingCandidates)
					{
						if ((Platform.namesMatch(column.getAlias(), expression.getColumnName())))
						{
							match = column;
							break;
						}
					}

					if (match != null)
					{
						expression = (SqlExpression) new ExpressionBuilder().from(match).build();
					}

					return expression;
				}
				else
				{
					return super.rewriteExpression(expression);
				}
			}

		}

		return expression;
	}

}
