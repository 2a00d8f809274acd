/*
 * Enumerates three object kinds: table, function and procedure.
 */
package CaltaRia;

enum ObjectKind {
    TABLE,
    FUNCTION,
    PROCEDURE
}
