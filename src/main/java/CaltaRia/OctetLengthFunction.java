/*
 * Implements OCTET_LENGTH. A null argument gives null; otherwise the result is the number of bytes
 * Platform.toBinary produces from the argument's string form. Any conversion failure becomes a
 * Function error that names the argument's class.
 */
package CaltaRia;

public class OctetLengthFunction extends AbstractFunction
{

    public OctetLengthFunction()
    {
        super("OCTET_LENGTH", 4, 1, 1);
    }

    public Object evaluate(EvalContext engine, Object fParams[])
        throws Exception
    {
        checkArguments(fParams);
        if(isNull(fParams[0]))
            return null;
        String text = converter.asString(fParams[0], "");
        try
        {
            byte bytes[] = Platform.toBinary(text);
            return bytes.length;
        }
        catch(Exception ex)
        {
            throw ErrorFactory.create("Function", ErrorFactory.format("It doesn't support to convert the '{0}' to '{1}'.", new Object[] {
                fParams[0].getClass().toString(), "BINARY"
            }), new Object[0]);
        }
    }
}
