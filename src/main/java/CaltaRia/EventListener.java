/*
 * Receives two kinds of events: a coded name, or a counted value with an id.
 */
package CaltaRia;

public interface EventListener {

    void handleNamed(int code, String name);

    void handleCounted(long value, int id);
}
