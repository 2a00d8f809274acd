/*
 * Wraps an Accessor by handing it straight to the AccessorBase constructor.
 */
package CaltaRia;

class ValueWrapper extends AccessorBase {
    public ValueWrapper(Accessor access) {
        super(access);
    }
}
