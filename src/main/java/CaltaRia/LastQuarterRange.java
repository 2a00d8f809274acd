/*
 * Gives the bounds of the previous calendar quarter as DATETIME literals, each at midnight,
 * formatted by the context's date formatter.
 */
package CaltaRia;

class LastQuarterRange extends DateFunction
{
    public LastQuarterRange(final FunctionContext context) {
        super(context);
    }
    
    @Override
    public String getName() {
        return "LAST_QUARTER";
    }
    
    // First day of the previous quarter.
    @Override
    public Literal getStartValue() {
        final DateTimeValue dateTimeValue = new DateTimeValue();
        // Steps back to the first month of the previous quarter: in August, (8 - 1) % 3 = 1, so 3
        // + 1 = 4 months back lands in April.
        dateTimeValue.addMonths(-1 * (3 + (dateTimeValue.getMonth() - 1) % 3));
        final DateTimeValue firstDay = new DateTimeValue(dateTimeValue.getYear(), dateTimeValue.getMonth(), 1, 0, 0, 0);
        return new Literal(ValueType.DATETIME, this.context.getDateFormatter().format(firstDay));
    }
    
    // First day of the current quarter.
    @Override
    public Literal getEndValue() {
        final DateTimeValue dateTimeValue = new DateTimeValue();
        // In August this steps back 1 month to July, the first month of the current quarter.
        dateTimeValue.addMonths(-1 * ((dateTimeValue.getMonth() - 1) % 3));
        final DateTimeValue firstDay = new DateTimeValue(dateTimeValue.getYear(), dateTimeValue.getMonth(), 1, 0, 0, 0);
        return new Literal(ValueType.DATETIME, this.context.getDateFormatter().format(firstDay));
    }
}
