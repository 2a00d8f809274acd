/*
 * Lists names and resolves a given name, and resolving may throw.
 */
package CaltaRia;

import java.util.List;

public interface Lookup
{
    List<String> listNames();
    
    String resolveName(final String name) throws Exception;
}
