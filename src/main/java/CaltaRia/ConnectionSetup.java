/*
 * Saves or recovers the OAuth access token through a TokenStore, then copies the connection's
 * configuration, the auth mode and the token into the operation's output and publishes them as one
 * row. The store is used first, so when the input carries no token the published access_token is
 * the stored one.
 */
package CaltaRia;

/**
 * Applies an OAuth configuration to the connection of the running operation: the token store
 * named by "token_location" (see TokenStoreFactory) keeps an "access_token" given in the input,
 * and the configuration, with the stored token and the auth mode (APP or USER), is published as
 * the operation's row.
 */
public class ConnectionSetup
{
	public static final int MODE_USER = 0, MODE_APP = 1;

	public static void configure(Configuration cfg, ProcessContext context, boolean refresh, int mode) throws ExecException
	{
		String token = context.getProperty("access_token");
		try {
			TokenStore store = new TokenStoreFactory().createStore(context, context.getProperty("token_location"));
			// A token given in the input replaces the stored one, and with no token given the
			// stored one is loaded; with no store at all, the input value is published as is, even
			// when null.
			if (store != null && !Platform.isNullOrEmpty(token)) {
				store.save(token);
			} else if (store != null) {
				token = store.load();
			}
		} catch (ExecException e) {
			throw e;
		} catch (Exception e) {
			throw new FeedException("rsb:oauth", "The token store could not be used: " + e.getMessage(), e);
		}
		context.setProperty("version", cfg.getVersion());
		context.setProperty("grant_type", cfg.getGrantType());
		context.setProperty("proxy_auto", cfg.getProxyAuto());
		context.setProperty("proxy_authscheme", cfg.getProxyAuthScheme());
		context.setProperty("proxy_ssltype", cfg.getProxySslType());
		context.setProperty("firewall_type", cfg.getFirewallType());
		context.setProperty("authmode", mode == MODE_APP ? "APP" : "USER");
		context.setProperty("access_token", token);
		context.publishFeed();
	}
}
