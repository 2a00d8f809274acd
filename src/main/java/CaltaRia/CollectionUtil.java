/*
 * Static helpers for Hashtable and Map that accept null keys and values, waits and notifications
 * done under the monitor they need, and a path joiner.
 */
package CaltaRia;

import java.util.Hashtable;
import java.util.Map;

/**
 * Null-safe table helpers and the monitor helpers of the SSH/SFTP code.
 */
public class CollectionUtil
{
    /**
     * Stores the value under the key; a null value removes the key, since a Hashtable holds no
     * nulls. A null key is ignored.
     */
    public static void put(Hashtable table, String key, Object value)
    {
        if (key == null) {
            return;
        }
        if (value == null) {
            table.remove(key);
        } else {
            table.put(key, value);
        }
    }

    /**
     * The value of the key, or null for a null key.
     */
    public static Object get(Map table, String key)
    {
        // Needed because Hashtable.get throws NullPointerException on a null key.
        return key == null ? null : table.get(key);
    }

    public static SimpleEnumeration keys(Hashtable table)
    {
        // Unlike size, this needs a non-null table.
        return new SimpleEnumeration(table.keySet());
    }

    public static int size(Hashtable table)
    {
        return table == null ? 0 : table.size();
    }

    /**
     * Waits on the monitor for up to ms milliseconds; an interrupt ends the wait early.
     */
    public static void waitOn(Object lock, int ms)
    {
        synchronized (lock) {
            try {
                // wait and notifyAll need the monitor held, hence the synchronized blocks; a ms of
                // 0 waits until the thread is notified.
                lock.wait(ms);
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * Wakes every thread waiting on the monitor; null is ignored.
     */
    public static void notifyWaiters(Object lock)
    {
        if (lock != null) {
            synchronized (lock) {
                lock.notifyAll();
            }
        }
    }

    public static void notifyOn(Object lock) { notifyWaiters(lock); }
    public static void release(Object lock) { notifyWaiters(lock); }

    public static Thread currentThread()
    {
        return Thread.currentThread();
    }

    /**
     * Joins two paths with a backslash; nulls count as empty, and a rooted second path (a leading
     * slash or backslash, or a drive) replaces the first.
     */
    public static String combine(String first, String second)
    {
        if (first == null) {
            first = "";
        }
        if (second == null) {
            second = "";
        }
        // indexOf(':') == 1 catches a drive such as "D:\x", which replaces the first path
        // entirely.
        if (first.length() == 0 || second.startsWith("\\") || second.startsWith("/") || second.indexOf(':') == 1) {
            return second;
        }
        // ("C:\dir", "f") gives "C:\dir\f"; ("dir/", "f") gives "dir/f"; ("", "f") gives "f".
        return first.endsWith("\\") || first.endsWith("/") ? first + second : first + "\\" + second;
    }
}
