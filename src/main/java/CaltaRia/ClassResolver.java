package CaltaRia;

/**
 * Resolves classes and creates instances by name; failures are raised as ExecException.
 */
public interface ClassResolver
{
    Class forName(String p0) throws ExecException;
    
    Object createInstance(String p0) throws ExecException;
}
