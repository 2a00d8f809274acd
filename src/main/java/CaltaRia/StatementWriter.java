/*
 * Collects the SQL text that a statement's writeTo appends.
 */
package CaltaRia;

/**
 * Where a statement writes its SQL text.
 */
class StatementWriter
{
    final StringBuilder text = new StringBuilder();
}
