/*
 * Holds a mutable set of client settings as public fields, with defaults set in the constructor.
 * Four int bitmasks are tested through the has*Flag methods. Named constants cover flag bits,
 * levels, modes, sort orders, case handling, date and time patterns and delete behaviours. Callers
 * read and write the fields directly. clone gives an independent object with the same field
 * values, so a copy can be changed without touching the original.
 */
package CaltaRia;

public class ClientOptions
{
    /**
     * Constant values repeat across groups: FLAG_READ, FLAG_SCHEMA, OPTION_TRIM, LEVEL_ONE and
     * MODE_ALTERNATE are all 1, so a value alone does not tell which group it came from.
     */
    public static final int FLAG_READ = 1;
    public static final int FLAG_WRITE = 2;
    public static final int FLAG_EXECUTE = 4;
    public static final int LEVEL_NONE = 0;
    public static final int LEVEL_ONE = 1;
    public static final int LEVEL_TWO = 2;
    public static final int LEVEL_THREE = 3;
    public static final int LEVEL_FOUR = 4;
    public static final int LEVEL_FIVE = 5;
    public static final int FLAG_SCHEMA = 1;
    public static final int FLAG_TABLE = 2;
    public static final int FLAG_VIEW = 4;
    public static final int FLAG_PROCEDURE = 8;
    public static final int FLAG_FUNCTION = 16;
    public static final int FLAG_SEQUENCE = 32;
    public static final int OPTION_TRIM = 1;
    public static final int OPTION_QUOTE = 2;
    public static final int OPTION_ESCAPE = 4;
    public static final int MODE_DEFAULT = 0;
    public static final int MODE_ALTERNATE = 1;
    public static final int SORT_ASCENDING = 1;
    public static final int SORT_DESCENDING = 2;
    public static final int CASE_SENSITIVE = 0;
    public static final int CASE_INSENSITIVE = 1;
    public static final String DATETIME_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.fffzzz";
    public static final String DATE_FORMAT = "yyyy-MM-dd";
    public static final String TIME_FORMAT = "HH:mm:ss.fff";
    public static final String DELETE_SKIP = "SkipDelete";
    public static final String DELETE_SOFT = "SoftDelete";
    public static final String DELETE_HARD = "HardDelete";
    public int enabledFlags;
    public int sessionFlags;
    public int optionFlags;
    public boolean verbose;
    public int retryCount;
    public int maxRecords;
    public int pageLimit;
    public int timeoutSeconds;
    public String defaultPath;
    public String remoteName;
    public boolean strictMode;
    public int maxRetries;
    public boolean autoCommit;
    public int mode;
    public boolean closed;
    public boolean trimValues;
    public int queueLimit;
    public int threadCount;
    public boolean useCache;
    public String userTag;
    public int extraFlags;
    public boolean ignoreErrors;
    public String sourceUrl;
    public String sourceName;
    public boolean secureMode;
    public String authToken;
    public boolean compressed;
    public int priority;
    public boolean enabled;
    
    public ClientOptions() {
        // Value 3 sets bits 1 and 2, so hasEnabledFlag(1) and hasEnabledFlag(2) are true by
        // default and hasEnabledFlag(4) is false.
        this.enabledFlags = 3;
        this.sessionFlags = 0;
        // 58 is 2 + 8 + 16 + 32, so by default hasOptionFlag is true for each of those bits and
        // false for 1 and 4.
        this.optionFlags = 58;
        this.verbose = false;
        this.retryCount = 0;
        this.maxRecords = 100;
        this.pageLimit = -1;
        this.timeoutSeconds = 300;
        this.defaultPath = null;
        this.remoteName = null;
        this.strictMode = false;
        this.maxRetries = -1;
        this.autoCommit = true;
        // Starts at 1, the value of MODE_ALTERNATE rather than MODE_DEFAULT.
        this.mode = 1;
        this.closed = false;
        this.trimValues = true;
        this.queueLimit = -1;
        this.threadCount = 1;
        this.useCache = true;
        this.userTag = null;
        this.extraFlags = 0;
        this.ignoreErrors = false;
        this.sourceUrl = null;
        this.sourceName = null;
        this.secureMode = false;
        this.authToken = null;
        this.compressed = false;
        this.priority = 0;
        this.enabled = true;
    }
    
    /**
     * True when n shares any set bit with the mask, so a multi-bit argument needs only one match:
     * with enabledFlags 3, hasEnabledFlag(6) gives 3 & 6 = 2, which is true, and n of zero always
     * gives false. The other three has*Flag methods follow the same rule.
     */
    public boolean hasEnabledFlag(final int n) {
        return (this.enabledFlags & n) > 0;
    }
    
    public boolean hasOptionFlag(final int n) {
        return (this.optionFlags & n) > 0;
    }
    
    public boolean hasSessionFlag(final int n) {
        return (this.sessionFlags & n) > 0;
    }
    
    public boolean hasExtraFlag(final int n) {
        return (this.extraFlags & n) > 0;
    }
    
    /**
     * Builds a fresh instance and copies each of the 29 instance fields by assignment instead of
     * calling Object.clone, so Cloneable and CloneNotSupportedException play no part; String
     * fields share the same immutable objects. A field added to the class must also be copied
     * here, or the copy keeps the constructor default.
     */
    @Override
    public ClientOptions clone() {
        final ClientOptions clientOptions = new ClientOptions();
        clientOptions.enabledFlags = this.enabledFlags;
        clientOptions.sessionFlags = this.sessionFlags;
        clientOptions.optionFlags = this.optionFlags;
        clientOptions.verbose = this.verbose;
        clientOptions.retryCount = this.retryCount;
        clientOptions.maxRecords = this.maxRecords;
        clientOptions.pageLimit = this.pageLimit;
        clientOptions.timeoutSeconds = this.timeoutSeconds;
        clientOptions.defaultPath = this.defaultPath;
        clientOptions.remoteName = this.remoteName;
        clientOptions.strictMode = this.strictMode;
        clientOptions.maxRetries = this.maxRetries;
        clientOptions.autoCommit = this.autoCommit;
        clientOptions.mode = this.mode;
        clientOptions.closed = this.closed;
        clientOptions.trimValues = this.trimValues;
        clientOptions.queueLimit = this.queueLimit;
        clientOptions.threadCount = this.threadCount;
        clientOptions.useCache = this.useCache;
        clientOptions.userTag = this.userTag;
        clientOptions.extraFlags = this.extraFlags;
        clientOptions.ignoreErrors = this.ignoreErrors;
        clientOptions.sourceUrl = this.sourceUrl;
        clientOptions.sourceName = this.sourceName;
        clientOptions.secureMode = this.secureMode;
        clientOptions.authToken = this.authToken;
        clientOptions.compressed = this.compressed;
        clientOptions.priority = this.priority;
        clientOptions.enabled = this.enabled;
        return clientOptions;
    }
}
