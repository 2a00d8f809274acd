/*
 * YESTERDAY date function whose range runs from midnight of the previous day to midnight of the
 * day given by a new DateTimeValue. Each bound is formatted by the context's date formatter as a
 * DATETIME literal.
 */
package CaltaRia;

class YesterdayFunction extends DateFunction {
    public YesterdayFunction(FunctionContext context) {
        super(context);
    }

    @Override
    public String getName() {
        return "YESTERDAY";
    }

    @Override
    public Literal getStartValue() {
        DateTimeValue dateVal = new DateTimeValue();
        dateVal.addDays(-1);
        // Rebuilding from year, month and day sets the time to 00:00:00.
        dateVal = new DateTimeValue(dateVal.getYear(), dateVal.getMonth(),
                                    dateVal.getDay(), 0, 0, 0);

        return new Literal(ValueType.DATETIME, context.getDateFormatter()
                                                       .format(dateVal));
    }

    @Override
    public Literal getEndValue() {
        DateTimeValue dateVal = new DateTimeValue();
        dateVal = new DateTimeValue(dateVal.getYear(), dateVal.getMonth(),
                                    dateVal.getDay(), 0, 0, 0);

        return new Literal(ValueType.DATETIME, context.getDateFormatter()
                                                       .format(dateVal));
    }
}
