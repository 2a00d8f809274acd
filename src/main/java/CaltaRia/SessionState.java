/*
 * Holds the mutable state of one session as public fields; copyOf builds a copy whose collections
 * are new containers holding the same elements. A process-wide 64-bit mask, written under LOCK,
 * records which features are switched off: a set bit means disabled. The static initializer
 * switches some features off as the class loads.
 */
package CaltaRia;

import java.lang.management.ManagementFactory;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Stack;
import java.util.Vector;

public class SessionState {

    public String method;
    public boolean secure = false;
    public SessionConnection connection;
    public String path;
    /**
     * Raw Stack; copyOf rebuilds it bottom to top, so the copy pops in the same order.
     */
    public Stack history = new Stack();
    public Hashtable properties = new Hashtable();
    public Vector listeners = new Vector();
    public String hostname;
    public String port;
    public String user;
    public byte[] sessionKey;
    public boolean readOnly;
    public boolean closed;
    public String charsetName;
    public String encoding;
    public boolean active;
    public String label;
    public boolean cached;
    public boolean debug;
    public boolean enabled = true;
    public String token;
    public String tag;
    public String role;
    public String scope;
    public String origin;
    public String alias;
    public String realm;
    public String version;
    public String provider;
    public String region;
    public String zone;
    public String group;
    public String category;
    /**
     * Defaults to -1; copyOf carries the value over.
     */
    public int timeoutSeconds = -1;
    public String note;
    public boolean flagged;
    public Vector includes = new Vector();
    public Vector namespaces = new Vector();
    public Stack resourceStack = new Stack();
    public String mode;
    public String fileName;
    public Hashtable operationHandlers = new Hashtable();
    public Object source;
    public String format;
    public String contentType;
    /** The variant of the output format (OData: "aws" for OpenAPI). */
    public String variant;
    /**
     * Guards writes to featureFlags; isFeatureEnabled reads the field without taking it.
     */
    private static final Object LOCK = new Object();
    /**
     * Bit n set means feature n is off. Starting at 0, every feature is on until the static block
     * below runs.
     */
    private static long featureFlags = 0L;

    /**
     * Bit positions in featureFlags, not masks; e.g. FEATURE_FORTY refers to bit 40.
     */
    public static final int FEATURE_BASE = 0;
    public static final int FEATURE_JDWP = 1;
    public static final int FEATURE_SECOND = 2;
    public static final int FEATURE_THIRD = 3;
    public static final int FEATURE_FOURTH = 4;
    public static final int FEATURE_TEN = 10;
    public static final int FEATURE_FORTY = 40;
    public static final int FEATURE_FORTY_ONE = 41;
    public static final int FEATURE_FIFTY_FIVE = 55;

    static {
        synchronized (LOCK) {
            // Everything below sits in one try. If reading the JVM arguments fails, none of these
            // features is switched off and the error is swallowed.
            try {
                // A JDWP debug agent on the command line switches off FEATURE_JDWP.
                java.lang.management.RuntimeMXBean runtimeMxBean
                    = ManagementFactory.getRuntimeMXBean();
                List<String> jvmArgs = runtimeMxBean.getInputArguments();
                // Searches the text of the joined argument list, so the flag is found anywhere in
                // it.
                if (TextUtil.contains(jvmArgs.toString(), "-agentlib:jdwp", true)) {
                    setFeature(FEATURE_JDWP, false);
                }
                // These three are switched off on every load, whatever the arguments are.
                setFeature(FEATURE_TEN, false);
                setFeature(FEATURE_SECOND, false);
                setFeature(FEATURE_THIRD, false);
            } catch (Throwable e) {
            }
        }
    }

    /**
     * Fields are assigned directly, so both objects share the connection, source and every
     * collection element, while the collections themselves are the target's own instances.
     * resourceStack and operationHandlers are not filled and start empty in the copy.
     */
    public static SessionState copyOf(SessionState source) {
        SessionState target = new SessionState();
        target.method = source.method;
        target.secure = source.secure;
        target.connection = source.connection;
        target.path = source.path;
        target.hostname = source.hostname;
        target.port = source.port;
        target.user = source.user;
        target.sessionKey = ArrayUtil.copyBytes(source.sessionKey);
        target.readOnly = source.readOnly;
        target.closed = source.closed;
        target.charsetName = source.charsetName;
        target.encoding = source.encoding;
        target.active = source.active;
        target.label = source.label;
        target.cached = source.cached;
        target.debug = source.debug;
        target.enabled = source.enabled;
        target.token = source.token;
        target.tag = source.tag;
        target.role = source.role;
        target.scope = source.scope;
        target.origin = source.origin;
        target.alias = source.alias;
        target.realm = source.realm;
        target.version = source.version;
        target.provider = source.provider;
        target.region = source.region;
        target.zone = source.zone;
        target.group = source.group;
        target.category = source.category;
        target.note = source.note;
        target.flagged = source.flagged;
        target.includes.addAll(source.includes);
        target.source = source.source;
        target.format = source.format;
        target.contentType = source.contentType;
        target.variant = source.variant;
        target.mode = source.mode;
        target.fileName = source.fileName;
        target.namespaces.addAll(source.namespaces);
        target.timeoutSeconds = source.timeoutSeconds;

        // Pushes from index 0, the bottom, upward; e.g. a source with A at the bottom and B on top
        // gives a copy whose pop returns B.
        for (int i = 0; i < source.history.size(); i++) {
            target.history.push(source.history.get(i));
        }

        // Copies each key with its value into the target's own table, so later puts on one are not
        // seen in the other.
        Enumeration keys = source.properties.keys();
        while (keys.hasMoreElements()) {
            Object key = keys.nextElement();
            target.properties.put(key, source.properties.get(key));
        }

        target.listeners.addAll(source.listeners);

        return target;
    }

    /**
     * true clears the feature's bit and false sets it, so a set bit means off. Numbers 64 and up
     * are ignored. Example: setFeature(3, false) ORs in 1L << 3 = 8.
     */
    public static void setFeature(int feature, boolean enabled) {
        if (feature >= 64) {
            return;
        }

        synchronized (LOCK) {
            if (enabled) {
                final long mask = 1L << feature;
                featureFlags &= ~mask;
            } else {
                final long mask = 1L << feature;
                featureFlags |= mask;
            }
        }
    }

    /**
     * Shifts the feature's bit down to position 0, where a clear bit means enabled; e.g. flags 8
     * and feature 3 give (8 >> 3) & 1 = 1, so false. Numbers 64 and up report false.
     */
    public static boolean isFeatureEnabled(int feature) {
        if (feature >= 64) {
            return false;
        }

        return (featureFlags >> feature & 1L) == 0L;
    }
}
