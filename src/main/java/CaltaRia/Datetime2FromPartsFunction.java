/*
 * Implements DATETIME2FROMPARTS: evaluate converts eight arguments (year, month, day, hour,
 * minute, second, fraction, precision) to ints, builds a DateTimeValue from the first six, then
 * fits the fraction to precision digits and stores it on that value. Each conversion sits in its
 * own try block, so a bad argument raises a Function error that names that part.
 */
package CaltaRia;

public class Datetime2FromPartsFunction extends AbstractFunction
{

   public Datetime2FromPartsFunction()
   {
      super("DATETIME2FROMPARTS", 93, 8, 8);
   }

   @Override
   public Object evaluate(EvalContext evalCtx, Object[] paramVals) throws Exception {
      // Runs before any argument is read; the reads of paramVals[0] to paramVals[7] below assume
      // the array holds eight values.
      validateParams(paramVals);

      int year = 0, month = 0, day = 0, hour = 0, minute = 0, second = 0, fraction = 0, precision = 0;

      try {
         // Any exception from NumberParser.toInt is replaced by a localized error naming this
         // part; the seven blocks below repeat the pattern.
         year = NumberParser.toInt(paramVals[0], 0);
      } catch (Exception e) {
         throw ErrorFactory.createException("Function",
                ErrorFactory.localize("Year is not a valid value."));
      }

      try {
         month = NumberParser.toInt(paramVals[1], 0);
      } catch (Exception e) {
         throw ErrorFactory.createException("Function",
                ErrorFactory.localize("Month is not a valid value."));
      }

      try {
         day = NumberParser.toInt(paramVals[2], 0);
      } catch (Exception e) {
         throw ErrorFactory.createException("Function",
                ErrorFactory.localize("Day is not a valid value."));
      }

      try {
         hour = NumberParser.toInt(paramVals[3], 0);
      } catch (Exception e) {
         throw ErrorFactory.createException("Function",
                ErrorFactory.localize("Hour is not a valid value."));
      }

      try {
         minute = NumberParser.toInt(paramVals[4], 0);
      } catch (Exception e) {
         throw ErrorFactory.createException("Function",
                ErrorFactory.localize("Minutes is not a valid value."));
      }

      try {
         second = NumberParser.toInt(paramVals[5], 0);
      } catch (Exception e) {
         throw ErrorFactory.createException("Function",
                ErrorFactory.localize("Seconds is not a valid value."));
      }

      try {
         fraction = NumberParser.toInt(paramVals[6], 0);
      } catch (Exception e) {
         throw ErrorFactory.createException("Function",
                ErrorFactory.localize("Fraction is not valid."));
      }

      try {
         precision = NumberParser.toInt(paramVals[7], 0);
      } catch (Exception e) {
         throw ErrorFactory.createException("Function",
                ErrorFactory.localize("Precision parameter is not valid."));
      }

      // Only the six whole-unit parts go to the constructor; the fraction is attached afterwards
      // through setFraction.
      DateTimeValue dateTime = new DateTimeValue(year, month, day, hour, minute, second);

      // The fraction's decimal digits are fitted to precision digits, padded with trailing zeros or cut by
      // dropping trailing digits. fraction 5 with precision 3 gives 500, fraction 12345 with precision 3 gives 123, and precision
      // of 0 or less leaves an empty string.
      String digits = "" + fraction;
      String fractionText = "";

      // A fraction with fewer digits than precision is padded on the right, so fraction 42 at
      // precision 6 becomes 420000.
      if (precision > digits.length()) {
         int n = precision - digits.length();
         while (n > 0) {
            digits = digits + "0";
            n--;
         }
         fractionText = digits;
      } else {
         if (precision <= 0) {
            digits = "";
         } else {
            digits = digits.substring(0, precision);
         }
         fractionText = digits;
      }

      long fractionValue = 0;

      // A parse failure leaves fractionValue at 0.
      try {
         fractionValue = NumberParser.toInt(fractionText, 0);
      } catch (Exception e) {
      }

      // The stored value is the fitted number, not the raw fraction argument, so its scale follows
      // precision.
      dateTime.setFraction(fractionValue);

      return dateTime;
   }
}
