/*
 * Computes a four-character Soundex-style code. Null or an empty string gives "0000". Otherwise
 * the first character is kept in upper case, each later letter in a coding group adds its digit
 * from 1 to 6, other characters add nothing, and the result is cut at four characters or padded
 * with '0'.
 */
package CaltaRia;

public class SoundexFunction extends AbstractFunction {
   public SoundexFunction() {
      super("SOUNDEX", 12, 1, 1);
   }

   @Override
   public Object evaluate(EvalContext context, Object[] args) throws Exception {
      checkArguments(args);
      if (args[0] == null) {
         return "0000";
      } else if (args[0] instanceof String && ((String)args[0]).length() == 0) {
         return "0000";
      } else {
         // Non-string values are turned into text first; the number 42 becomes "4000", because '2'
         // matches no group.
         String str = NumberParser.asString(args[0], (String)null).toUpperCase();
         String soundex = "" + str.charAt(0);

         // Each matching letter adds its digit, even next to a same-digit letter; "PFISTER" gives
         // P, then F=1, S=2 and T=3, ending as "P123".
         for(int i = 1; i < str.length() && soundex.length() < 4; ++i) {
            switch(str.charAt(i)) {
            case 'B':
            case 'F':
            case 'P':
            case 'V':
               soundex = soundex + '1';
               break;
            case 'C':
            case 'G':
            case 'J':
            case 'K':
            case 'Q':
            case 'S':
            case 'X':
            case 'Z':
               soundex = soundex + '2';
               break;
            case 'D':
            case 'T':
               soundex = soundex + '3';
               break;
            case 'L':
               soundex = soundex + '4';
               break;
            case 'M':
            case 'N':
               soundex = soundex + '5';
               break;
            case 'R':
               soundex = soundex + '6';
            }
         }

         while(soundex.length() < 4) {
            soundex = soundex + '0';
         }

         return soundex;
      }
   }
}
