/*
 * Rewrites parsed queries so that number text held as strings is written the session locale's way
 * for DOUBLE and DECIMAL columns. rewriteStatement handles select-list columns that carry a value,
 * and rewriteCriterion handles comparisons between a column and a literal. Both go through
 * convertValue, which finds the column's SQL type through the resolver and session, parses the
 * text with US conventions and reformats it in the session locale. A node comes back as the same
 * object when nothing changed, which rewriteCriterion relies on. The static helpers format values,
 * numbers and dates without an instance.
 */
package CaltaRia;

import java.sql.Timestamp;
import java.sql.Types;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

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
    // Only select-list columns that carry a value are rewritten; passing no literal makes
    // convertValue read the column's own value.
    if (currentClause == QueryClause.SelectListItem && stmt instanceof ColumnExpression)
    {
      ColumnExpression column = (ColumnExpression)stmt;
      if (column.getValue() != null)
        return convertValue(column, null);
    }
    return super.rewriteStatement(stmt);
  }

  @Override
  protected Criterion rewriteCriterion(Criterion node) throws Exception
  {
    if (node instanceof Comparison)
    {
      Comparison comparison = (Comparison)node;
      Expression left = comparison.getLeft();
      Expression right = comparison.getRight();
      // A literal on the left is rebuilt according to its raw value's Java type: null becomes a
      // NULL literal, a number becomes NUMBER and a Boolean becomes BOOLEAN, each carrying the
      // value's text.
      if (ParseUtil.isLiteral(left))
      {
        Literal literal = (Literal)left;
        if (literal != null)
        {
          Value val = literal.toValue();
          Object rawValue = val.getRawValue();
          if (rawValue == null)
            left = new Literal(Value.nullValue());
          else if (NumberUtil.isNumber(rawValue))
            left = new Literal(ValueType.NUMBER, val.asText(null));
          else if (rawValue instanceof Boolean)
            left = new Literal(ValueType.BOOLEAN, val.asText(null));
          else
            // anything else becomes a STRING literal
            left = new Literal(ValueType.STRING, val.asText(null));
        }
      }
      // Only a column against a literal, on either side, is converted, and the literal's side
      // receives the result; comparisons of two columns or two literals are not converted.
      if (left instanceof ColumnExpression && right instanceof Literal)
        right = convertValue((ColumnExpression)left, (Literal)right);
      else if (left instanceof Literal && right instanceof ColumnExpression)
        left = convertValue((ColumnExpression)right, (Literal)left);
      // Because a left literal is always rebuilt above, a literal on the left always produces a
      // new Comparison.
      if (left != comparison.getLeft() || right != comparison.getRight())
        return new Comparison(left, comparison.getOperator(), comparison.getModifier(), right);
    }
    return node;
  }

  /**
   * Given a literal, it converts that constant and returns a literal. Without one, it takes the
   * column's own Literal value and returns either the column or a copy of it carrying the
   * converted literal.
   */
  private Expression convertValue(ColumnExpression column, Literal literal) throws Exception
  {
    boolean isConst = true;
    if (literal == null)
    {
      if (column.getValue() instanceof Literal)
      {
        literal = (Literal)column.getValue();
      }
      isConst = false;
    }

    // There is nothing to convert without a literal or with a null one, so the input comes back
    // unchanged.
    if (literal == null || literal.isNull())
    {
      return isConst ? literal : column;
    }

    Value val = literal == null ? null : literal.toValue();
    if (val == null || val.getType() == ValueType.NULL)
    {
      return isConst ? literal : column;
    }

    Object rawValue = val.getRawValue();
    Locale loc = session.getSettings().getLocale();
    Locale dstLoc = Locale.US;

    if (rawValue instanceof String && isNumericType(val.getType()))
    {
      if (!isSameLocale(loc, dstLoc))
      {
        // Finds the column's table by its qualifier, then gets the table's type map from the
        // session, keyed by the lower-cased table name.
        TableReference table = resolver.resolve(column.getQualifier() == null ? null : column.getQualifier().getName());
        FormatInfo columnTypes = (FormatInfo)session.getColumnTypes(resolver).get(table.getName().toLowerCase());
        String colName = column.getColumnName();
        String text = (String)rawValue;
        // The locale arguments run from US to the session locale: in a German session, "1234.5" in
        // a DOUBLE column parses to 1234.5 and comes back as "1234,5".
        String converted = formatNumericValue(columnTypes, colName, text, dstLoc, loc);
        // Unchanged text keeps the original node, so the caller sees no rewrite.
        if (!text.equals(converted))
        {
          // The new value keeps the original type and records the session locale that its text is
          // now written in.
          Literal convertedLiteral = new Literal(null, new Value(val.getType(), converted, loc));
          if (isConst)
            return convertedLiteral;
          else
          {
            // convert this column value to a constant value
            if (column.hasAlias())
              return new ColumnExpression(column.getQualifier(), column.getColumnName(), column.getAlias(), convertedLiteral);
            else
              return new ColumnExpression(column.getQualifier(), column.getColumnName(), convertedLiteral);
          }
        }
      }
    }

    if (isConst)
      return literal;
    else
      return column;
  }

  private boolean isSameLocale(Locale loc1, Locale loc2)
  {
    if (loc1 == null)
      return loc2 == null;
    return loc1.equals(loc2);
  }

  private String formatNumericValue(FormatInfo fmt, String colName, String value, Locale srcLoc, Locale dstLoc)
  {
    // Empty text or missing type information leaves the value as it is.
    if (value == null || value.length() <= 0 || fmt == null || fmt.size() <= 0)
      return value;

    String newval = value;

    // only DOUBLE and DECIMAL columns are converted

    int type = Types.VARCHAR;
    // type starts as VARCHAR, so a column with no type entry keeps its text, and so does a type
    // lookup that throws.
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
      double number = 0;

      // NumberFormat.parse reads from the start and ignores trailing characters, so "12abc"
      // becomes 12; text without a leading number throws and is returned as given.
      try
      {
        NumberFormat numberFormat = NumberFormat.getInstance(srcLoc);
        Number parsed = numberFormat.parse(value);
        number = parsed.doubleValue();
      }
      catch (Exception ignore)
      {
        return newval;
      }

      newval = formatDouble(number, dstLoc);
    }
    else if (type == Types.DECIMAL)
    {
      Number number = null;

      try
      {
        // DECIMAL text is parsed as a BigDecimal, so its digits are not rounded through a double.
        DecimalFormat decimalFormat = (DecimalFormat)DecimalFormat.getInstance(srcLoc);
        decimalFormat.setMaximumFractionDigits(Integer.MAX_VALUE);
        decimalFormat.setParseBigDecimal(true);
        number = decimalFormat.parse(newval);
      }
      catch (Exception ignore)
      {
        return newval;
      }

      newval = formatNumber(number, dstLoc);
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
  public static String formatDouble(double value, Locale locale)
  {
    NumberFormat numberFormat = NumberFormat.getInstance(locale);
    numberFormat.setGroupingUsed(false);
    numberFormat.setMaximumFractionDigits(Integer.MAX_VALUE);
    return numberFormat.format(value);
  }

  /**
   * Uses the same settings as formatDouble but takes a Number, so the DECIMAL path can pass its
   * BigDecimal.
   */
  public static String formatNumber(Number number, Locale locale)
  {
    NumberFormat numberFormat = NumberFormat.getInstance(locale);
    numberFormat.setGroupingUsed(false);
    numberFormat.setMaximumFractionDigits(Integer.MAX_VALUE);
    return numberFormat.format(number);
  }

  public static String formatDate(Date date, Locale locale)
  {
    String fmt = DEFAULT_DATE_FORMAT;
    // The first configured preferred date format replaces the default pattern; an empty or missing
    // list keeps the default.
    String[] preferredDateFormat = (String[]) Settings.instance.getValue(SettingKey.PreferredDateFormats);
    if (preferredDateFormat != null && preferredDateFormat.length > 0)
    {
      fmt = preferredDateFormat[0];
    }
    SimpleDateFormat sdf = new SimpleDateFormat(fmt, locale);
    return sdf.format(date);
  }

  public static String formatTimestamp(Timestamp timestamp, Locale locale)
  {
    String fmt = DEFAULT_DATE_FORMAT;
    String[] preferredDateFormat = (String[])Settings.instance.getValue(SettingKey.PreferredDateFormats);
    if (preferredDateFormat != null && preferredDateFormat.length > 0)
    {
      fmt = preferredDateFormat[0];
    }
    // The Timestamp is formatted as a Date, so any fraction below a millisecond is dropped.
    SimpleDateFormat sdf = new SimpleDateFormat(fmt, locale);
    return sdf.format(timestamp);
  }
}
