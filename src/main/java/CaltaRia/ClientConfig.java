/*
 * Looks up the text of a setting by name for a login.
 */
package CaltaRia;

/**
 * The settings a login runs with.
 */
interface ClientConfig
{
    String get(String name);
}
