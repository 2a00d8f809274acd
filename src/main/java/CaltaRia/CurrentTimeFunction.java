/*
 * Returns the current time of day as a time value, built through DateTimeFactory when the
 * UseRSBTime setting is on, and otherwise as a DateTimeValue whose date part is fixed.
 */
package CaltaRia;

public class CurrentTimeFunction extends AbstractFunction {
   public CurrentTimeFunction() {
      super("CURRENT_TIME", 92, 0, 0);
   }

   @Override
   public Object evaluate(EvalContext context, Object[] args) throws Exception {
      checkArguments(args);
      DateTimeValue now = DateTimeValue.now();
      if (getBooleanSetting(context.getSettings(), SettingKey.UseRSBTime, false)) {
         return DateTimeFactory.createTime(now.getHour(), now.getMinute(), now.getSecond(), now.getFraction());
      } else {
         // The date is pinned to year 1, month 1, day 1, so only the hour, minute, second and
         // fraction carry the current value.
         DateTimeValue timeOfDay = new DateTimeValue(1, 1, 1, now.getHour(), now.getMinute(), now.getSecond(), now.getFraction());
         timeOfDay.setKind(2);
         return timeOfDay;
      }
   }
}
