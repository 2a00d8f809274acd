/*
 * Extends BaseCallback with an error notification carrying a code and message, and a connect
 * notification carrying four strings and a flag.
 */
package CaltaRia;

public interface DriverCallback extends BaseCallback
{
    void onError(int code, String message);
    
    void onConnect(String p0, String p1, String p2, String p3, boolean p4);
}
