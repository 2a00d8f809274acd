/*
 * Abstract Provider whose constructor passes the name, version string and info straight to
 * java.security.Provider.
 */
package CaltaRia;

import java.security.Provider;

/**
 * A provider backed by a native crypto library. None is installed, so the JDK's providers serve.
 */
abstract class NativeProvider extends Provider
{
	protected NativeProvider(String name, String version, String info)
	{
		super(name, version, info);
	}
}
