/*
 * url() does the whole setup on its first successful call and caches the resulting JDBC URL in a
 * static field, so every later call returns the same server. run executes one command, wrapped in
 * runuser when the process is root, and throws with the command's combined output if it exits with
 * a non-zero code.
 */
package CaltaRia;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.UserPrincipal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A PostgreSQL server of Debian's package for the tests, started once on a free port of
 * 127.0.0.1 in a new data folder (as the postgres user when the tests run as root), and stopped
 * (and its folder removed) when the JVM ends. Null when PostgreSQL is not installed.
 */
class LocalDatabase
{
	private static String url;

	/**
	 * Synchronized so that concurrent callers cannot set up two servers; while PostgreSQL is
	 * absent, url stays null and every call checks the folder again.
	 */
	static synchronized String url() throws Exception
	{
		File[] versions = new File("/usr/lib/postgresql").listFiles();
		if (url != null || versions == null || versions.length == 0) {
			return url;
		}
		// Uses the first entry that listFiles returns under /usr/lib/postgresql.
		String bin = versions[0].getPath() + "/bin/";
		Path dir = Files.createTempDirectory("pg");
		boolean root = "root".equals(System.getProperty("user.name"));
		if (root) {
			UserPrincipal postgres = dir.getFileSystem().getUserPrincipalLookupService().lookupPrincipalByName("postgres");
			Files.setOwner(dir, postgres);
		}
		int port;
		// A free port is found by binding to port 0 and closing the socket before the server
		// starts.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		// Trust authentication with superuser postgres is why the URL carries a user and no
		// password.
		run(root, bin + "initdb", "-D", dir + "/data", "-A", "trust", "-U", "postgres");
		// -w makes pg_ctl wait until the server accepts connections; -k puts the Unix socket in
		// the temporary folder, and the server listens only on 127.0.0.1.
		run(root, bin + "pg_ctl", "-D", dir + "/data", "-w", "-l", dir + "/log", "-o", "-p " + port + " -k " + dir + " -c listen_addresses=127.0.0.1", "start");
		// On JVM exit the server is stopped in immediate mode and the folder is removed; any error
		// from either step is ignored.
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			try {
				run(root, bin + "pg_ctl", "-D", dir + "/data", "-m", "immediate", "stop");
				run(root, "rm", "-rf", dir.toString());
			} catch (Exception e) {
			}
		}));
		url = "jdbc:postgresql://127.0.0.1:" + port + "/postgres?user=postgres";
		return url;
	}

	static void run(boolean root, String... command) throws Exception
	{
		// As root, each command runs as postgres through runuser, which matches the folder
		// ownership set above.
		List<String> list = new ArrayList<String>(root ? Arrays.asList("runuser", "-u", "postgres", "--") : new ArrayList<String>());
		list.addAll(Arrays.asList(command));
		Process p = new ProcessBuilder(list).redirectErrorStream(true).start();
		// All output is read before waitFor, so a command that writes a lot cannot block on a full
		// pipe.
		String out = new String(p.getInputStream().readAllBytes());
		if (p.waitFor() != 0) {
			throw new IllegalStateException(list + ": " + out);
		}
	}
}
