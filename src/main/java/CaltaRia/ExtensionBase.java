package CaltaRia;

/**
 * Root of the extensions; it holds nothing itself.
 */
class ExtensionBase {
}
