/*
 * Holds an ENVCHANGE token: the kind of change and the new and old values.
 */
package CaltaRia;

/**
 * ENVCHANGE (227): a change of the session environment. The values are strings, except for the
 * collation and transaction types, whose values are bytes; an empty value is null.
 */
class EnvChangeToken extends Base
{
    public final int changeType;
    public final Object newValue;
    public final Object oldValue;

    public EnvChangeToken(int changeType, Object newValue, Object oldValue)
    {
        super(227);
        this.changeType = changeType;
        this.newValue = newValue;
        this.oldValue = oldValue;
    }
}
