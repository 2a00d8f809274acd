/*
 * Package-private exception whose two constructors pass their arguments, with or without a cause,
 * straight to BaseException.
 */
package CaltaRia;

class DataWrapperException extends BaseException {
    DataWrapperException(int i, String s) {
        super(i, s);
    }

    DataWrapperException(Throwable t, int i, String s) {
        super(t, i, s);
    }
}
