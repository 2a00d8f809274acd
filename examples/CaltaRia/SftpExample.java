/*
 * Logs in with a password, uploads a file, lists the remote folder and downloads the file again as
 * a ".copy" next to the local one. The remote folder, remote file and local file are set through
 * separate calls before each transfer, so each step depends on the values left by the one before.
 * The callbacks print only errors and directory listing lines.
 */
package CaltaRia;

import java.io.File;

/**
 * S4: logs in to an SSH server's SFTP subsystem with a password, uploads a local file into a
 * remote folder, lists the folder and downloads the file again next to the local one (".copy").
 * Arguments: host port user password remoteFolder localFile [host key fingerprint, e.g. SHA256:...].
 */
public class SftpExample
{
	public static void main(String[] args)
	{
		// The second constructor argument is left null.
		SftpClient sftp = new SftpClient(new TransferCallbacks() {
			public void fireWarning(int code, String message) {}
			public void fireError(int code, String message) { System.out.println("error " + code + ": " + message); }
			public void fireServerMessage(String address, int port, String message) {}
			public void fireDirList(String longName, String fileName, boolean isDirectory, boolean isSymlink, long size, String time) {
				System.out.println(longName);
			}
			public void fireStartTransfer(int direction, String localFile, String remoteFile) {}
			public void fireEndTransfer(int direction, String localFile, String remoteFile) {}
			public void fireFileError(int code, String message, String localFile, String remoteFile) {
				System.out.println("error " + code + ": " + message);
			}
			public void fireTransfer(int direction, String localFile, String remoteFile, long bytes, int percent, byte[] data, boolean[] cancel) {}
		}, null);
		sftp.setUserName(args[2]);
		sftp.setPassword(args[3]);
		// An optional seventh argument is passed to config as an accepted host key fingerprint.
		if (args.length > 6)
			sftp.config("SSHAcceptServerHostKeyFingerPrint=" + args[6]);
		sftp.setConnected(args[0], Integer.parseInt(args[1]));
		// logDebug sets the remote folder, isAeadCipher the remote file, stripVersionPrefix the local file
		sftp.logDebug(args[4]);
		// replace the remote file and the local copy when they exist
		sftp.flushPending(true);
		String name = new File(args[5]).getName();
		sftp.isAeadCipher(name);
		sftp.stripVersionPrefix(args[5]);
		sftp.resumeUpload();
		System.out.println("uploaded " + args[5] + " to " + sftp.getRemoteDirectory() + name);
		// The empty remote file name is set before the listing, and the name is set back before
		// the download.
		sftp.isAeadCipher("");
		sftp.listDirectory();
		sftp.isAeadCipher(name);
		// The download target is the local path with ".copy" appended, so the uploaded original is
		// not overwritten.
		sftp.stripVersionPrefix(args[5] + ".copy");
		sftp.download();
		System.out.println("downloaded it to " + args[5] + ".copy");
		sftp.disconnect();
	}
}
