/*
 * Reads and writes named string values of one record. get, set and setParam are aliases that pass
 * straight through to getValue and setValue.
 */
package CaltaRia;

/**
 * One input or output record of an operation, as a Java operation sees it.
 */
public interface InvokeParams
{
	String getValue(String name);

	void setValue(String name, String value);

	default String get(String name) { return getValue(name); }
	default void set(String name, String value) { setValue(name, value); }
	default void setParam(String name, String value) { setValue(name, value); }
}
