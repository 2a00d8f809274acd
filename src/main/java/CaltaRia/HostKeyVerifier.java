package CaltaRia;

import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.List;
import java.util.Vector;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Check of an X.509 host certificate: its validity dates, the host (when given) among its subject
 * alternative names, and its signature against the issuer certificates given (or, when none are
 * given, the JDK's trusted CA certificates). Returns 0 when it passes.
 */
class HostKeyVerifier
{
	public static int verify(HostKey key, Vector issuers, String host, String store, int flags, String user, String password,
			String[] error, String[] message)
	{
		try {
			key.getCertificate().checkValidity();
			Collection<List<?>> names = key.getCertificate().getSubjectAlternativeNames();
			if (!host.isEmpty() && ((names == null) || names.stream().noneMatch(name -> host.equalsIgnoreCase(String.valueOf(name.get(1)))))) {
				throw new CertificateException("The certificate is not issued for " + host + ".");
			}
			Vector candidates = issuers.isEmpty() ? trustedIssuers() : issuers;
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

	private static Vector trustedIssuers() throws Exception
	{
		TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		factory.init((KeyStore) null);
		Vector issuers = new Vector();
		for (X509Certificate issuer : ((X509TrustManager) factory.getTrustManagers()[0]).getAcceptedIssuers()) {
			issuers.add(new HostKey(issuer.getEncoded()));
		}
		return issuers;
	}
}
