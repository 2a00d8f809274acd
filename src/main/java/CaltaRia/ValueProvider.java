/*
 * A Provider that returns one ProviderValue per call and may throw ExecException.
 */
package CaltaRia;

/*package-private*/ abstract interface ValueProvider
	extends Provider
{
	public abstract ProviderValue provideValue()
		throws ExecException;
}
