/*
 * Gives the settings a function is evaluated with.
 */
package CaltaRia;

/**
 * What a function is evaluated in: the settings of the process.
 */
interface EvalContext
{
    Settings getSettings();
}
