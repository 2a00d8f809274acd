package CaltaRia;

/**
 * Options of an ExpressionFactory.
 */
enum ExpressionOption
{
    /** "Disable": functions are evaluated by the driver, not by the rows' source */
    SourceResolvesFunctions
}
