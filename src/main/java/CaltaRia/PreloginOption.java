/*
 * Pairs one PRELOGIN option type with its value; PreloginResponse stores each value as a byte
 * array.
 */
package CaltaRia;

/**
 * One option of a PRELOGIN message: its type and its bytes.
 */
class PreloginOption
{
    public final int type;
    public final Object value;

    public PreloginOption(int type, Object value)
    {
        this.type = type;
        this.value = value;
    }
}
