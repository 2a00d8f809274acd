/*
 * Returns the highest-preference installed JCA security provider, which is index 0 of
 * Security.getProviders.
 */
package CaltaRia;

import java.security.Provider;
import java.security.Security;

/**
 * The first JCA provider, which the transport asks for its MACs.
 */
class Providers
{
	public static Provider current()
	{
		return Security.getProviders()[0];
	}
}
