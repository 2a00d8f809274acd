package CaltaRia;

/**
 * A token kept by the running script, in the variable that a provider://name location names.
 */
public class ProviderTokenStore implements TokenStore
{
	private ProcessContext context;
	private String name;

	public static boolean handles(String location)
	{
		return location.startsWith("provider://");
	}

	public static ProviderTokenStore open(ProcessContext context, String location)
	{
		ProviderTokenStore store = new ProviderTokenStore();
		store.context = context;
		store.name = location.substring("provider://".length());
		return store;
	}

	public String load() { return (String) context.getVariable(name); }

	public void save(String token) { context.setVariable(name, token); }
}
