/*
 * Parses and holds a view definition: whether it is LOCAL, the source it names, an optional
 * parenthesised item list and the AS clause. The parsing constructor consumes tokens in that
 * order, and the bare constructor leaves fields empty for the setters or copyFrom.
 */
package CaltaRia;

public final class ViewDefinition extends ViewNode {
	private boolean local = false;
	private NodeList<Expression> items = null;
	private AsClause asClause = null;
	
	public ViewDefinition(SqlParser parser, StatementReader context) throws Exception {
		super(context);
		parseView(parser);
	}
	
	public ViewDefinition(StatementReader context) {
		super(context);
	}
	
	
	public void setAsClause(AsClause value) {
		asClause = value;
	}
	
	public void setLocal(boolean value) {
		local = value;
	}
	
	private void parseView(SqlParser parser) throws Exception
	{
		// Skips the token the parser is on before checking for LOCAL.
		parser.next();
		if(parser.peek().is("LOCAL"))
		{
			parser.next();
			local = true;
		}
		
		// Expect VIEW keyword;
		
		parser.expect("VIEW");
		
		// The view's columns are taken from the source right after it is parsed, before any item
		// list is read.
		source = ParseUtil.parseSource(parser, context);
		
		// Set columns to be used by view afterwards
		columns = source.getColumns();
		
		// optional item list in parentheses
		if (parser.peek().equals(SqlToken.TOKEN_OPEN)) {
			parser.next();
			items = ParseUtil.parseItems(parser, this); 
			// Expect ')'
			parser.expect(SqlToken.TOKEN_CLOSE.text);
		} 
		
		// Expect AS keyword
		parser.expect("AS");
		
		asClause = ParseUtil.parseAsClause(parser, context);
	}


	@Override
	public void visit(Visitor visitor) throws Exception {
	}


	@Override
	public Object clone() {
		ViewDefinition viewDef =  new ViewDefinition(null);
		
		// copyFrom assigns items and asClause by reference, so the clone shares them with this
		// definition.
		viewDef.copyFrom(this);
		return viewDef;
	}


	@Override
	public NodeList<Expression> getItems() {
		return items;
	}

	public AsClause getAsClause() {
		return asClause;
	}

	public boolean isLocal() {
		return local;
	}
	
	@Override
	protected void copyFrom(ViewNode node) {
		super.copyFrom(node);
		// The cast fails for any node that is not a ViewDefinition.
		ViewDefinition def = (ViewDefinition)node;
		items = def.getItems();
		local = def.isLocal();
		asClause = def.getAsClause();		
	}

}
