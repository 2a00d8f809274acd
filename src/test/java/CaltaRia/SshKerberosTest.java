/*
 * Logs in with Kerberos against a server where password login is off, through a connect helper
 * that applies settings first and then sets user, password, auth method 5 and accept-any-host-key.
 * The test covers a good password, a wrong one that must fail with 1032, and AutoSetKerberosProps.
 */
package CaltaRia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Kerberos login (gssapi-with-mic) against OpenSSH and an MIT KDC; password login is off, so
 * only Kerberos can let the user in.
 */
class SshKerberosTest
{
	static Sshd sshd;

	@BeforeAll
	static void startServer() throws Exception
	{
		sshd = Sshd.start(true, "GSSAPIAuthentication yes", "GSSAPIStrictAcceptorCheck no", "PasswordAuthentication no");
	}

	@AfterAll
	static void stopServer()
	{
		if (sshd != null) {
			sshd.stop();
		}
	}

	static SshClient connect(SshClientTest.Events events, String password, String... settings)
	{
		SshClient ssh = new SshClient(events, null);
		for (String setting : settings) {
			// Settings are applied before the user and auth method, so setters called after them
			// take precedence.
			ssh.config(setting);
		}
		ssh.setUserName(Sshd.USER);
		ssh.setPassword(password);
		ssh.setAuthMethod(5);
		ssh.setAcceptHostKey(true);
		ssh.setConnected("127.0.0.1", sshd.port);
		return ssh;
	}

	@Test
	void kerberosLoginRunsCommand()
	{
		SshClientTest.Events events = new SshClientTest.Events();
		SshClient ssh = connect(events, Sshd.PASSWORD);
		assertEquals("kerberos\n", SshClientTest.run(ssh, events, "echo kerberos"));
		ssh.disconnect();
		// The wrong password is refused with the same code as a bad password login.
		assertEquals(1032, assertThrows(BaseException.class, () -> connect(new SshClientTest.Events(), "wrong")).getCode());
		// with no realm or KDC set, AutoSetKerberosProps leaves krb5.conf to name them
		connect(new SshClientTest.Events(), Sshd.PASSWORD, "AutoSetKerberosProps=true").disconnect();
	}
}
