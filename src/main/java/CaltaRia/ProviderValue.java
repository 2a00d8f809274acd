package CaltaRia;

/**
 * A value handed out by a ValueProvider.
 */
class ProviderValue {
}
