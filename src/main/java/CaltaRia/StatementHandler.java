/*
 * Declares a syntax-node visitor that also exposes a statement result and a flush call.
 */
package CaltaRia;

public interface StatementHandler {

    StatementResult getResult();

    void flush();

    Object visit(SyntaxNode node);
}
