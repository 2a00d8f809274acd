package CaltaRia;

import java.sql.Timestamp;
import java.sql.Types;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Rewrites number literals that are compared with or assigned to columns. The text is read with US
 * conventions and written out in the session locale, and only for DOUBLE and DECIMAL columns.
 */
class ValueFormatter extends BaseQueryRewriter
{
  private ExecutionSession session;
  private static final String DEFAULT_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

  ValueFormatter(ExecutionSession session)
  {
    this.session = session;
  }

  @Override
  protected Expression rewriteStatement(Expression stmt) throws Exception
  {
    // Only in the column-list context, and only for a column that carries a value node such as an
    // assigned literal. Passing null makes convertValue take the literal from the column itself.
    if (currentClause == QueryClause.SelectListItem && stmt instanceof ColumnExpression)
    {
      ColumnExpression ce1 = (ColumnExpression)stmt;
      if (ce1.getValue() != null)
        return (Expression)convertValue(ce1, null);
    }
    return super.rewriteStatement(stmt);
  }

  @Override
  protected Criterion rewriteCriterion(Criterion node) throws Exception
  {
    if (node instanceof Comparison)
    {
      Comparison be1 = (Comparison)node;
      Expression op1 = be1.getLeft();
      Expression op2 = be1.getRight();
      // A left-hand literal is always rebuilt from its raw value as NUMBER, BOOLEAN, STRING or
      // null, so the conversion below sees it as text.
      if (ParseUtil.isLiteral(op1))
      {
        Literal l1 = (Literal)op1;
        if (l1 != null)
        {
          Value val = l1.toValue();
          Object obj = val.getRawValue();
          if (obj == null)
            op1 = new Literal(Value.nullValue());
          else if (NumberUtil.isNumber(obj))
            op1 = new Literal(ValueType.NUMBER, val.asText((String)null));
          else if (obj instanceof Boolean)
            op1 = new Literal(ValueType.BOOLEAN, val.asText((String)null));
          else
            // anything else becomes a STRING literal
            op1 = new Literal(ValueType.STRING, val.asText((String)null));
        }
      }
      // Only column/literal pairs are converted, in either order. The column decides the target
      // type.
      if (op1 instanceof ColumnExpression && op2 instanceof Literal)
        op2 = convertValue((ColumnExpression)op1, (Literal)op2);
      else if (op1 instanceof Literal && op2 instanceof ColumnExpression)
        op1 = convertValue((ColumnExpression)op2, (Literal)op1);
      // Because a left literal is always rebuilt above, a literal on the left always produces a
      // new Comparison.
      if (op1 != be1.getLeft() || op2 != be1.getRight())
        return new Comparison(op1, be1.getOperator(), be1.getModifier(), op2);
    }
    return node;
  }

  /**
   * With a literal given, a literal is returned. Without one, the column is returned, rebuilt
   * around a converted literal only if the text changed.
   */
  private Expression convertValue(ColumnExpression ce1, Literal l1) throws Exception
  {
    boolean isConst = true;
    if (l1 == null)
    {
      if (ce1.getValue() instanceof Literal)
      {
        l1 = (Literal)ce1.getValue();
      }
      isConst = false;
    }

    // A missing or null literal has nothing to convert.
    if (l1 == null || l1.isNull())
    {
      return isConst ? (Expression)l1 : ce1;
    }

    Value val = l1 == null ? null : l1.toValue();
    if (val == null || val.getType() == ValueType.NULL)
    {
      return isConst ? (Expression)l1 : ce1;
    }

    Object obj = val.getRawValue();
    Locale loc = session.getSettings().getLocale();
    Locale dstLoc = Locale.US;

    // Only NUMBER values held as text are touched, and nothing happens when the session locale is
    // already US.
    if (obj instanceof String && isNumericType(val.getType()))
    {
      if (!isSameLocale(loc, dstLoc))
      {
        TableReference cref = resolver.resolve(ce1.getQualifier() == null ? null : ce1.getQualifier().getName());
        FormatInfo cmap = (FormatInfo)session.getColumnTypes(resolver).get(cref.getName().toLowerCase());
        String colName = ce1.getColumnName();
        String s0 = (String)obj;
        // The value is parsed as US and emitted in the session locale. For example, "1234.5" for a
        // DOUBLE column under a German locale becomes "1234,5".
        String s1 = formatNumericValue(cmap, colName, s0, dstLoc, loc);
        // Unchanged text keeps the original node, so rewriteNode sees identical operands and keeps
        // the old expression.
        if (!s0.equals(s1))
        {
          Literal lr = new Literal(null, new Value(val.getType(), s1, loc));
          if (isConst)
            return lr;
          else
          {
            // convert this column value to a constant value
            if (ce1.hasAlias())
              return new ColumnExpression(ce1.getQualifier(), ce1.getColumnName(), ce1.getAlias(), lr);
            else
              return new ColumnExpression(ce1.getQualifier(), ce1.getColumnName(), lr);
          }
        }
      }
    }

    if (isConst)
      return l1;
    else
      return ce1;
  }

  private boolean isSameLocale(Locale loc1, Locale loc2)
  {
    if (loc1 == null)
      return loc2 == null;
    return loc1.equals(loc2);
  }

  private String formatNumericValue(FormatInfo fmt, String colName, String value, Locale srcLoc, Locale dstLoc)
  {
    // Empty text or missing column type information leaves the value as it is.
    if (value == null || value.length() <= 0 || fmt == null || fmt.size() <= 0)
      return value;

    String newval = value;

    // only DOUBLE and DECIMAL columns are converted

    int type = Types.VARCHAR;
    // A column with no recorded type stays VARCHAR and is not converted. A failing type lookup
    // also returns the original text.
    if (fmt.hasType(colName))
    {
      try
      {
        type = fmt.getType(colName);
      }
      catch (Exception ignore)
      {
        return newval;
      }
    }

    if (type == Types.DOUBLE)
    {
      double d1 = 0;

      try
      {
        NumberFormat nf1 = NumberFormat.getInstance(srcLoc);
        Number nb1 = nf1.parse(value);
        d1 = nb1.doubleValue();
      }
      catch (Exception ignore)
      {
        return newval;
      }

      newval = formatDouble(d1, dstLoc);
    }
    else if (type == Types.DECIMAL)
    {
      Number d1 = null;

      try
      {
        // setParseBigDecimal makes parse return a BigDecimal, so DECIMAL values are not read
        // through a double.
        DecimalFormat df1 = (DecimalFormat)DecimalFormat.getInstance(srcLoc);
        df1.setMaximumFractionDigits(Integer.MAX_VALUE);
        df1.setParseBigDecimal(true);
        d1 = df1.parse(newval);
      }
      catch (Exception ignore)
      {
        return newval;
      }

      newval = formatNumber(d1, dstLoc);
    }
    return newval;
  }

  /** A value as SQL writes it inline: a literal, or a node's own SQL text */
  public static String format(Value value)
  {
    return value.getType() == ValueType.ANY ? value.asText("") : new Literal(value).toString();
  }

  /** A value as a parameter of the context; NULL and a node's own SQL text stay inline */
  public static String format(Value value, ParamContext context)
  {
    return value.getType() == ValueType.ANY || value.getType() == ValueType.NULL ? format(value) : context.add(value);
  }

  private static boolean isNumericType(ValueType type)
  {
    if (type == ValueType.NUMBER)
      return true;
    return false;
  }

  /**
   * Grouping is off so no thousands separators appear: 1234567.5 in US gives "1234567.5", not
   * "1,234,567.5". Every fraction digit is kept: 2.2499 in German gives "2,2499", not "2,25".
   */
  public static String formatDouble(double d1, Locale loc1)
  {
    NumberFormat nf1 = NumberFormat.getInstance(loc1);
    nf1.setGroupingUsed(false);
    nf1.setMaximumFractionDigits(Integer.MAX_VALUE);
    return nf1.format(d1);
  }

  public static String formatNumber(Number n1, Locale loc1)
  {
    NumberFormat nf1 = NumberFormat.getInstance(loc1);
    nf1.setGroupingUsed(false);
    nf1.setMaximumFractionDigits(Integer.MAX_VALUE);
    return nf1.format(n1);
  }

  public static String formatDate(Date date, Locale loc1)
  {
    // The first preferred date format wins if any is configured; otherwise yyyy-MM-dd HH:mm:ss is
    // used.
    String fmt = DEFAULT_DATE_FORMAT;
    String[] preferredDateFormat = (String[]) Settings.instance.getValue(SettingKey.PreferredDateFormats);
    if (preferredDateFormat != null && preferredDateFormat.length > 0)
    {
      fmt = preferredDateFormat[0];
    }
    SimpleDateFormat sdf = new SimpleDateFormat(fmt, loc1);
    return sdf.format(date);
  }

  public static String formatTimestamp(Timestamp ts1, Locale loc1)
  {
    String fmt = DEFAULT_DATE_FORMAT;
    String[] preferredDateFormat = (String[])Settings.instance.getValue(SettingKey.PreferredDateFormats);
    if (preferredDateFormat != null && preferredDateFormat.length > 0)
    {
      fmt = preferredDateFormat[0];
    }
    SimpleDateFormat sdf = new SimpleDateFormat(fmt, loc1);
    return sdf.format(ts1);
  }
}
