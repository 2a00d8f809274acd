/*
 * Declares lookup of a class by name and creation of an instance by name; both can fail with
 * ExecException.
 */
package CaltaRia;

public interface ClassResolver
{
    Class forName(String name) throws ExecException;
    
    Object createInstance(String name) throws ExecException;
}
