package CaltaRia;

/**
 * Pairs an int value with a flag that always starts out false.
 */
class FlaggedValue
{
    int value;
    boolean flag;
    
    FlaggedValue(final int value) {
        this.flag = false;
        this.value = value;
    }
}
