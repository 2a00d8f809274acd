package CaltaRia;

/**
 * Writes statements and expressions as SQL in a dialect, names in the dialect's quotes. SQLite,
 * whose names stand in double quotes as ColumnDdlDialect writes them, is the only dialect by name.
 */
class SqlGenerator
{
    public static final SqlGenerator DEFAULT = create();
    /** The generator that writes literals as parameters; its ParamContext collects their values, for all callers */
    public static final SqlGenerator PARAMETERIZED = create();

    private final DialectBase dialect;
    private final ParamContext paramContext;
    private String sql;

    private SqlGenerator(DialectBase dialect)
    {
        this.dialect = dialect;
        this.paramContext = new ParamContext(dialect.getFormat() != null ? dialect.getFormat() : new FormatSpec("[%s]", "@{0}"));
    }

    public static SqlGenerator create()
    {
        return forDialect("Sqlite");
    }

    public static SqlGenerator forDialect(String name)
    {
        if (!name.equalsIgnoreCase("Sqlite"))
            throw new IllegalArgumentException("Unknown SQL dialect: " + name);
        return forDialect(new ColumnDdlDialect());
    }

    public static SqlGenerator forDialect(DialectBase dialect)
    {
        return new SqlGenerator(dialect);
    }

    /** The SQL of a query or an expression */
    public String generate(Object node)
    {
        ExpressionRenderer renderer = ExpressionRenderer.create(dialect);
        renderer.setFormat(dialect.getFormat());
        if (this == PARAMETERIZED)
            renderer.setParamContext(paramContext);
        return sql = renderer.render(node);
    }

    /** The SQL last generated */
    public String getSql()
    {
        return sql;
    }

    public String generateStatement(Sink sink)
    {
        return generate(sink);
    }

    public String format(SqlTemplate template)
    {
        return generate(template.getStatement());
    }

    public ParamContext getParamContext()
    {
        return paramContext;
    }
}
