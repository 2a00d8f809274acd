package CaltaRia;

public class CurrentTimeFunction extends AbstractFunction {
   public CurrentTimeFunction() {
      super("CURRENT_TIME", 92, 0, 0);
   }

   @Override
   public Object evaluate(EvalContext context, Object[] args) throws Exception {
      checkArguments(args);
      DateTimeValue dt = DateTimeValue.now();
      // The setting defaults to false.
      if (getBooleanSetting(context.getSettings(), SettingKey.UseRSBTime, false)) {
         return DateTimeFactory.createTime(dt.getHour(), dt.getMinute(), dt.getSecond(), dt.getFraction());
      } else {
         // Date part is fixed at year 1, month 1, day 1, so only the time fields vary.
         DateTimeValue dts = new DateTimeValue(1, 1, 1, dt.getHour(), dt.getMinute(), dt.getSecond(), dt.getFraction());
         dts.setKind(2);
         return dts;
      }
   }
}
