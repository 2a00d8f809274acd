package CaltaRia;

import java.security.PrivilegedExceptionAction;
import java.util.HashMap;
import java.util.Map;
import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;
import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.MessageProp;
import org.ietf.jgss.Oid;

/**
 * The token exchange of gssapi-with-mic (RFC 4462 section 3) and the Kerberos login behind it.
 */
public interface GssApiCallback
{
	void debug(String message);

	// sends a token and returns the server's answer, or null when there is none
	byte[] exchangeToken(byte[] token);

	void onUserName(String name);

	byte[] getMicData();

	void sendMic(byte[] mic);

	/**
	 * Logs in to Kerberos (with the password when there is one, else from the ticket cache; module
	 * options "name=value;..." go to Krb5LoginModule), then builds the security context for the
	 * service principal ("service/host") and sends the MIC over the callback.
	 */
	static void authenticate(final GssApiCallback callback, String user, Object subject, final String password, final String servicePrincipal,
			String moduleOptions, String realm, String kdc, boolean autoSetProperties)
	{
		try {
			if (autoSetProperties || realm != null && kdc != null) {
				if (realm != null) {
					System.setProperty("java.security.krb5.realm", realm);
				}
				if (kdc != null) {
					System.setProperty("java.security.krb5.kdc", kdc);
				}
			}
			final Map options = new HashMap();
			options.put("useTicketCache", "" + (password == null || password.length() == 0));
			options.put("refreshKrb5Config", "true");
			String[] pairs = ByteArrays.split(moduleOptions == null ? "" : moduleOptions, ";");
			for (int i = 0; i < pairs.length; i++) {
				String[] pair = ByteArrays.tokenize(pairs[i], "=", true, false);
				options.put(pair[0], pair.length > 1 ? pair[1] : "");
			}
			String principal = realm == null || user.indexOf('@') >= 0 ? user : user + "@" + realm;
			callback.onUserName(principal);
			Configuration configuration = new Configuration() {
				@Override
				public AppConfigurationEntry[] getAppConfigurationEntry(String name) {
					return new AppConfigurationEntry[] {new AppConfigurationEntry("com.sun.security.auth.module.Krb5LoginModule",
							AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, options)};
				}
			};
			LoginContext login = new LoginContext("ssh", new Subject(), (Callback[] callbacks) -> {
				for (int i = 0; i < callbacks.length; i++) {
					if (callbacks[i] instanceof NameCallback) {
						((NameCallback) callbacks[i]).setName(principal);
					} else if (callbacks[i] instanceof PasswordCallback) {
						((PasswordCallback) callbacks[i]).setPassword(password.toCharArray());
					}
				}
			}, configuration);
			login.login();
			Subject.doAs(login.getSubject(), (PrivilegedExceptionAction) () -> {
				GSSManager manager = GSSManager.getInstance();
				Oid kerberos = new Oid(AlgorithmNames.getGssMechanisms(1)[0]);
				GSSName server = manager.createName(servicePrincipal.replace('/', '@'), GSSName.NT_HOSTBASED_SERVICE);
				GSSContext context = manager.createContext(server, kerberos, null, GSSContext.DEFAULT_LIFETIME);
				context.requestMutualAuth(true);
				context.requestInteg(true);
				byte[] token = new byte[0];
				while (!context.isEstablished()) {
					token = context.initSecContext(token, 0, token.length);
					if (token != null && !context.isEstablished()) {
						token = callback.exchangeToken(token);
						if (token == null) {
							return null;
						}
					} else if (token != null) {
						// the last token goes out and no answer is awaited
						callback.exchangeToken(token);
					} else {
						token = new byte[0];
					}
				}
				callback.debug("GSS-API context established.");
				byte[] data = callback.getMicData();
				callback.sendMic(context.getMIC(data, 0, data.length, new MessageProp(0, false)));
				return null;
			});
		} catch (Exception e) {
			callback.debug("Kerberos authentication failed: " + e);
		}
	}
}
