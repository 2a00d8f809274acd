package CaltaRia;

public class Datetime2FromPartsFunction extends AbstractFunction
{

   public Datetime2FromPartsFunction()
   {
      super("DATETIME2FROMPARTS", 93, 8, 8);
   }

   @Override
   public Object evaluate(EvalContext evalCtx, Object[] paramVals) throws Exception {
      // Each part is parsed on its own so the error names the part that failed.
      validateParams(paramVals);

      int y = 0, m = 0, d = 0, h = 0, mi = 0, s = 0, nFrs = 0, p = 0;

      try {
         y = NumberParser.toInt(paramVals[0], 0);
      } catch (Exception e) {
         throw ErrorFactory.createException("Function",
                ErrorFactory.localize("Year is not a valid value."));
      }

      try {
         m = NumberParser.toInt(paramVals[1], 0);
      } catch (Exception e) {
         throw ErrorFactory.createException("Function",
                ErrorFactory.localize("Month is not a valid value."));
      }

      try {
         d = NumberParser.toInt(paramVals[2], 0);
      } catch (Exception e) {
         throw ErrorFactory.createException("Function",
                ErrorFactory.localize("Day is not a valid value."));
      }

      try {
         h = NumberParser.toInt(paramVals[3], 0);
      } catch (Exception e) {
         throw ErrorFactory.createException("Function",
                ErrorFactory.localize("Hour is not a valid value."));
      }

      try {
         mi = NumberParser.toInt(paramVals[4], 0);
      } catch (Exception e) {
         throw ErrorFactory.createException("Function",
                ErrorFactory.localize("Minutes is not a valid value."));
      }

      try {
         s = NumberParser.toInt(paramVals[5], 0);
      } catch (Exception e) {
         throw ErrorFactory.createException("Function",
                ErrorFactory.localize("Seconds is not a valid value."));
      }

      try {
         nFrs = NumberParser.toInt(paramVals[6], 0);
      } catch (Exception e) {
         throw ErrorFactory.createException("Function",
                ErrorFactory.localize("Fraction is not valid."));
      }

      try {
         p = NumberParser.toInt(paramVals[7], 0);
      } catch (Exception e) {
         throw ErrorFactory.createException("Function",
                ErrorFactory.localize("Precision parameter is not valid."));
      }

      DateTimeValue dtv = new DateTimeValue(y, m, d, h, mi, s);

      // The fraction's decimal digits are fitted to p digits, padded with trailing zeros or cut by
      // dropping trailing digits. nFrs 5 with p 3 gives 500, nFrs 12345 with p 3 gives 123, and p
      // of 0 or less leaves an empty string.
      String frs = "" + nFrs;
      String sFrs = "";

      if (p > frs.length()) {
         int n = p - frs.length();
         while (n > 0) {
            frs = frs + "0";
            n--;
         }
         sFrs = frs;
      } else {
         if (p <= 0) {
            frs = "";
         } else {
            frs = frs.substring(0, p);
         }
         sFrs = frs;
      }

      long fr = 0;

      // A parse failure leaves fr at 0.
      try {
         fr = NumberParser.toInt(sFrs, 0);
      } catch (Exception e) {
      }

      dtv.setFraction(fr);

      return dtv;
   }
}
