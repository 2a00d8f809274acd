/*
 * Static wrappers over CollectionUtil's monitor and thread helpers; keys wraps a map's key-set
 * iterator in a KeyIterator, and copy forwards to System.arraycopy.
 */
package CaltaRia;

/**
 * The monitor and table helpers of CollectionUtil under the script engine's names.
 */
public class Threads extends CollectionUtil
{
    public static void notifyLock(Object lock) { notifyWaiters(lock); }
    public static void pause(Object lock, int ms) { waitOn(lock, ms); }
    public static Thread current() { return currentThread(); }
    public static KeyIterator keys(java.util.Map table) { return new KeyIterator(table.keySet().iterator()); }

    public static void copy(byte[] source, int sourceOffset, byte[] target, int targetOffset, int length)
    {
        System.arraycopy(source, sourceOffset, target, targetOffset, length);
    }
}
