package CaltaRia;

/**
 * Writes the Java source a script compiles to: one statement per keyword, inside a class whose
 * run method takes the engine context.
 */
public class CodeWriter extends Generator
{
}
