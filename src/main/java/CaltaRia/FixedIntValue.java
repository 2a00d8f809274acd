/*
 * A numeric value that holds one int, fixed at construction and returned by getInt.
 */
package CaltaRia;

class FixedIntValue extends NumericValue {

    private int value = 0;

    public FixedIntValue(int value) {
        this.value = value;
    }

    @Override
    public int getInt() throws Exception {
        return value;
    }
}
