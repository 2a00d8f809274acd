/*
 * Pairs a numeric error code with an SQLSTATE and a message. The static instances predefine common
 * errors with empty messages, and withMessage derives a copy that carries a specific message while
 * keeping the code and state.
 */
package CaltaRia;

public class SqlError
{
    public static final int UNKNOWN = -1;
    public static SqlError OUT_OF_MEMORY;
    public static SqlError BAD_HANDSHAKE;
    public static SqlError PARSE_ERROR;
    public static SqlError COMMAND_NOT_ALLOWED;
    public static SqlError UNKNOWN_COMMAND;
    public static SqlError ROUTINE_NOT_SUPPORTED;
    public static SqlError ACCESS_DENIED;
    public static SqlError CLIENT_ERROR;
    public static SqlError QUERY_TOO_LONG;
    private int code;
    private String sqlState;
    private String message;
    
    public SqlError(final int code, final String state, final String message) {
        this.code = code;
        this.sqlState = state;
        this.message = message;
    }
    
    public int getCode() {
        return this.code;
    }
    
    public String getSqlState() {
        return this.sqlState;
    }
    
    public String getMessage() {
        return this.message;
    }
    
    /**
     * Returns a new object and leaves the receiver unchanged; PARSE_ERROR.withMessage(m) keeps
     * 1064 and "42000".
     */
    public SqlError withMessage(final String message) {
        return new SqlError(this.code, this.sqlState, message);
    }
    
    /**
     * Passes the exception's own message through, which may be null.
     */
    public static String messageOf(final Exception ex) {
        return ex.getMessage();
    }
    
    static {
        // Every predefined error starts with an empty message; a specific text is supplied through
        // withMessage.
        SqlError.OUT_OF_MEMORY = new SqlError(1037, "HY001", "");
        SqlError.BAD_HANDSHAKE = new SqlError(1043, "08S01", "");
        SqlError.PARSE_ERROR = new SqlError(1064, "42000", "");
        SqlError.COMMAND_NOT_ALLOWED = new SqlError(1148, "42000", "");
        SqlError.UNKNOWN_COMMAND = new SqlError(1047, "08S01", "");
        SqlError.ROUTINE_NOT_SUPPORTED = new SqlError(1314, "0A000", "");
        SqlError.ACCESS_DENIED = new SqlError(1045, "28000", "");
        SqlError.CLIENT_ERROR = new SqlError(2001, "42000", "");
        SqlError.QUERY_TOO_LONG = new SqlError(1149, "42000", "");
    }
}
