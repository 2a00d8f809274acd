package CaltaRia;

import java.math.BigDecimal;

class ValueHolder extends BaseValue
{
  /**
   * The value given to the constructor (a DataValue as it is, any other object wrapped), so
   * getValue returns null only after setValue(null).
   */
  DataValue value = new DecimalValue(new BigDecimal(0));

  public ValueHolder(Object value)
  {
    super(value);
    this.value = value instanceof DataValue ? (DataValue) value : new DataValue(value, DataValue.ValueKind.Primitive);
  }

  public DataValue getValue()
  {
    return value;
  }

  public void setValue(DataValue value)
  {
    this.value = value;
  }

  /** The held value's type: NULL, NUMBER or STRING */
  public ValueType getType()
  {
    Object object = getObject();
    return object == null ? ValueType.NULL : object instanceof Number ? ValueType.NUMBER : ValueType.STRING;
  }

  public Object getObject()
  {
    return value == null ? null : value.getValue();
  }

}
