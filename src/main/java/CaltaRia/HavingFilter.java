/*
 * Query rewriter that lets a HAVING clause refer to select-list aliases by putting the aliased
 * select expression in place of the bare name.
 */
package CaltaRia;

/*package-private*/ final class HavingFilter extends BaseQueryRewriter
{

	private NodeList<ColumnExpression> havingCandidates;
	private final NodeList<ColumnExpression> source;

	/**
	 * Only aliased columns are kept; when there are none, havingCandidates stays null and nothing
	 * is rewritten.
	 */
	public HavingFilter(NodeList<ColumnExpression> source)
	{
		this.source = source;
		for (ColumnExpression column : this.source) {
			if (column.hasAlias()) {
				if (havingCandidates == null) {
					havingCandidates = new NodeList<ColumnExpression>();
				}
				havingCandidates.add(column);
			}
		}
	}

	@Override
	protected Expression rewriteExpression(Expression expression)
		throws Exception
	{
		if (havingCandidates == null)
		{
			return expression;
		}

		// Acts only at the outer query level inside HAVING. For SELECT COUNT(*) AS n ... HAVING n
		// > 1, n becomes a copy of the COUNT(*) column. Table-qualified names stay as written, and
		// the first alias match wins.
		if ((contextStack.empty()) || (contextStack.peek().clauseType == QueryClause.None))
		{
			if (currentClause == QueryClause.Having)
			{
				if ((expression instanceof ColumnExpression))
				{
					if (expression.getTableName() != null) {
						return expression;
					}

					ColumnExpression match = null;
					for (ColumnExpression column : havingCandidates)
					{
						if ((Platform.namesMatch(column.getAlias(), expression.getColumnName())))
						{
							match = column;
							break;
						}
					}

					if (match != null)
					{
						expression = (Expression) new ExpressionBuilder().from(match).build();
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
