/*
 * Receives the new state code as an int on each change.
 */
package CaltaRia;

/**
 * Told when an OperationIterator changes state (e.g. stopped).
 */
public interface StateListener
{
	void onStateChanged(int state);
}
