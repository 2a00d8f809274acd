/*
 * Plain holder of login settings, filled and read by other code.
 */
package CaltaRia;

import java.util.Hashtable;

/**
 * What a login asks for, and the features the server acknowledged (FEATUREEXTACK), by feature id.
 */
class LoginOptions
{
    public boolean encrypt;
    /**
     * Starts empty. Hashtable rejects null keys and null values.
     */
    public Hashtable<Integer, byte[]> features = new Hashtable<Integer, byte[]>();
    public String applicationIntent;
    public String userName;
    public String serverName;
    public String database;
    public int packetSize;
}
