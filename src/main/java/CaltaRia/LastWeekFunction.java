/*
 * Returns the start and end of the previous week as datetime literals formatted by the context,
 * each set to midnight.
 */
package CaltaRia;

class LastWeekFunction extends DateFunction 
{
    public LastWeekFunction(final FunctionContext context) {
        super(context);
    }
    
    @Override
    public String getName() {
        return "LAST_WEEK";
    }
    
    @Override
    public Literal getStartValue() {
        DateTimeValue dateValue = new DateTimeValue();
        // Going back dayOfWeek plus 7 days puts the start seven days before the end. If
        // getDayOfWeek returns 3, the start is 10 days ago and the end 3 days ago.
        dateValue.addDays(-1 * (dateValue.getDayOfWeek() + 7));
        // Rebuilding from year, month and day drops the time of day.
        dateValue = new DateTimeValue(dateValue.getYear(), dateValue.getMonth(), dateValue.getDay(), 0, 0, 0);
        return new Literal(ValueType.DATETIME, this.context.getDateFormatter().format(dateValue));
    }
    
    @Override
    public Literal getEndValue() {
        DateTimeValue dateValue = new DateTimeValue();
        dateValue.addDays(-1 * dateValue.getDayOfWeek());
        dateValue = new DateTimeValue(dateValue.getYear(), dateValue.getMonth(), dateValue.getDay(), 0, 0, 0);
        return new Literal(ValueType.DATETIME, this.context.getDateFormatter().format(dateValue));
    }
}
