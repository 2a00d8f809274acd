/*
 * Callbacks give their answers by filling the arrays passed in, as accept for verifyServerKey and
 * answer for prompt, instead of returning them.
 */
package CaltaRia;

/**
 * What an SSH client asks of its user: host key checks, prompts, custom authentication, logs.
 */
public interface SshUserHandler
{
	// arguments[0] holds the server's data; the answer goes back into it
	void customAuth(String[] arguments);

	void verifyServerKey(byte[] hostKey, String fingerprint, String keyAlgorithm, String certIssuer, String certSubject,
			String message, boolean[] accept);

	void debug(String message);

	void log(int level, String origin, String message);

	void prompt(String name, String instructions, String prompt, String[] answer, boolean echo);
}
