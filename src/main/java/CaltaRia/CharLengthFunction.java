/*
 * Implements the SQL CHAR_LENGTH function: after checkArguments, a String first argument yields
 * its char count, and any other value goes to OctetLengthFunction instead.
 */
package CaltaRia;

public class CharLengthFunction extends AbstractFunction
{
    public CharLengthFunction() {
        super("CHAR_LENGTH", 4, 1, 1);
    }
    
    @Override
    public Object evaluate(final EvalContext evalContext, final Object[] array) throws Exception {
        this.checkArguments(array);
        if (array[0] instanceof String) {
            return ((String)array[0]).length();
        }
        return new OctetLengthFunction().evaluate(evalContext, array);
    }
}
