package CaltaRia;

import java.util.Vector;

/**
 * Check of an X.509 host certificate: its validity dates, and its signature against the issuer
 * certificates given (or itself, when self-signed). Returns 0 when it passes.
 */
class HostKeyVerifier
{
	public static int verify(HostKey key, Vector issuers, String host, String store, int flags, String user, String password,
			String[] error, String[] message)
	{
		try {
			key.getCertificate().checkValidity();
			Vector candidates = issuers.isEmpty() ? new Vector(java.util.Collections.singleton(key)) : issuers;
			for (int i = 0; i < candidates.size(); i++) {
				try {
					key.getCertificate().verify(((HostKey) candidates.get(i)).getPublicKey());
					return 0;
				} catch (Exception e) {
					message[0] = e.getMessage();
				}
			}
		} catch (Exception e) {
			message[0] = e.getMessage();
		}
		error[0] = "1030";
		return 1030;
	}
}
