/*
 * Holds one integer code in a message whose base is built with the fixed value 121.
 */
package CaltaRia;

public final class CodeMessage extends Base {
    public final int code;
    
    public CodeMessage(int code) {
        super(121);
        this.code = code;
    }
}
