/*
 * Implements an ATAN function that checks its argument list, returns null for a null argument and
 * otherwise returns the arc tangent of the argument read as a double.
 */
package CaltaRia;

public class AtanFunction extends AbstractFunction
{
    public AtanFunction() {
        super("ATAN", 8, 1, 1);
    }
    
    @Override
    public Object evaluate(final EvalContext ec, final Object[] params) throws Exception {
        this.checkArguments(params);
        if (this.isNull(params[0])) {
            return null;
        }
        final double nval = NumberParser.toDouble(params[0], 0.0);
        // Math.atan gives radians between -π/2 and π/2, which toResult wraps.
        return this.toResult(Math.atan(nval));
    }
}
