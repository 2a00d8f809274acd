package CaltaRia;

/**
 * Stores a call to a target until it is invoked.
 */
class PendingCall
{
    /**
     * The target of the call.
     */
    private CallTarget target = null;

    /**
     * Payload released after each invocation.
     */
    private Object payload = null;

    /**
     * Kind of the pending call, 0 when empty.
     */
    private int kind = 0;

    /**
     * Integer argument.
     */
    private int code = 0;

    /**
     * String, boolean and long arguments.
     */
    private String text1 = "";
    private String text2 = "";
    private boolean flag = false;
    private long longValue1 = 0;
    private long longValue2 = 0;

    /**
     * Byte array argument.
     */
    private byte[] bytes = ByteArrays.EMPTY;

    /**
     * Fifth argument of the text call.
     */
    private String text3 = "";

    /**
     * ctor.
     *
     * @param target the target of the calls
     * @param payload payload released after each invocation
     */
    PendingCall(CallTarget target, Object payload)
    {
        this.target = target;
        this.payload = payload;
    }

    /**
     * Invokes the pending call and marks it empty.
     */
    void invoke()
    {
        // Cleared before the target runs, so a call prepared from inside the target is kept.
        int kind = this.kind;
        this.kind = 0;
        switch (kind)
        {
        case 1:
            target.onCode(code);
            break;
        case 2:
            target.onText(text1, text2, flag, longValue1, text3);
            break;
        case 3:
            // code is shared by kinds 1, 3 and 4, so each prepare overwrites it.
            target.onBytes(code, longValue2, bytes);
            break;
        case 4:
            target.onCodeOnly(code);
            break;
        default:
            break;
        }
        // The payload is released after every invoke, even when nothing was pending.
        CollectionUtil.release(payload);
    }

    /**
     * Whether no call is pending.
     *
     * @return true if empty, false otherwise
     */
    boolean isEmpty()
    {
        return kind == 0;
    }

    /**
     * Prepares a call with a code.
     *
     * @param code the code
     */
    void prepareCode(int code)
    {
        this.code = code;
        kind = 1;
    }

    /**
     * Prepares a call with text arguments.
     *
     * @param string1 first string
     * @param string2 second string
     * @param bool1 boolean argument
     * @param long1 long argument
     * @param string3 third string
     */
    void prepareText(
        String string1,
        String string2,
        boolean bool1,
        long long1,
        String string3)
    {
        // A second prepare before invoke replaces the first. Arguments stay stored after invoke
        // until overwritten.
        text1 = string1;
        text2 = string2;
        flag = bool1;
        longValue1 = long1;
        text3 = string3;
        kind = 2;
    }

    /**
     * Prepares a call with a code, a long and bytes.
     *
     * @param code the code
     * @param value the long argument
     * @param bytes the bytes
     */
    void prepareBytes(int code, long value, byte[] bytes)
    {
        this.code = code;
        longValue2 = value;
        this.bytes = bytes;
        kind = 3;
    }

    /**
     * Prepares a call with only a code.
     *
     * @param code the code
     */
    void prepareCodeOnly(int code)
    {
        this.code = code;
        kind = 4;
    }
}
