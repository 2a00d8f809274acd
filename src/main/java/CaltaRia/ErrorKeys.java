package CaltaRia;

/**
 *  the entry for an error item
 */
class ErrorKeys {

    /**
     * Key names for the type, message and timestamp of an error entry.
     */
    public static String KEY_TYPE = "type";
    public static String KEY_MESSAGE = "message";
    public static String KEY_TIMESTAMP = "timestamp";
}
