/*
 * Static helpers for an SFTP client: listing time text, hashing a file range, status messages,
 * path joining, byte-pattern replacement and request packets. createPacket starts each ByteInput
 * request with a reserved length int, a type byte and, except for types 1 and 2, a reserved
 * request ID; the open, read and write builders append their fields after it. addSortedPacket
 * keeps a Vector of packets in ascending order of the int read by getInt(1).
 */
package CaltaRia;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Vector;

public class SftpHelper
{
	static String formatDisplayTime(long modifiedTime, String dateFormat, String timeFormat)
	{
		DateFormatter now = new DateFormatter();
		// modifiedTime is applied as an offset from the Unix epoch in UTC.
		DateFormatter modified = new DateFormatter("1970-01-01 00:00:00Z").add(modifiedTime);
		String value = "";

		// A non-empty dateFormat wins over timeFormat; with neither, an earlier year than now's
		// shows day and year, otherwise day and HH:mm.
		if (dateFormat.length() > 0)
			value = modified.format(dateFormat);
		else if (timeFormat != null && timeFormat.length() > 0)
			value = modified.format(timeFormat);
		else
		{
			int year = modified.getYear();
			int currentYear = now.getYear();
			if (year < currentYear)
			{
				value = modified.format("MMM dd  yyyy");
			}
			else
			{
				value = modified.format("MMM dd HH:mm");
			}
		}
		return value;
	}

	static byte[] computeFileHash(String path, long offset, long length, String algorithm) throws Exception
	{
		NamedDigest digest = new NamedDigest(algorithm);
		FileInputStream in = new FileInputStream(path);
		byte[] buffer = new byte[4096];
		int n;
		in.skip(offset);
		// Each read asks for at most the bytes still wanted, so length 10000 reads 4096, 4096 and
		// 1808, then a zero-byte request ends the loop. If the file ends first, length stays above
		// zero and error 305 is thrown.
		while ((n = in.read(buffer, 0, (int)Math.min(length, buffer.length))) > 0)
		{
			digest.update(buffer, 0, n);
			length -= n;
		}
		in.close();

		if (length > 0)
			throw new BaseException(305, "Failed to calculator hash.");

		return digest.digest();
	}

	public static String statusMessage(int status)
	{
		// Codes with no case, such as 4, negatives or anything above 31, fall to the generic
		// server error text; 25 and 26 share a message.
		switch (status)
		{
		case 0:
			return "OK";
		case 1:
			return "End of file reached.";
		case 2:
			return "File does not exist.";
		case 3:
			return "Permission denied.";
		case 5:
			return "Bad message received.";
		case 6:
			return "No connection.";
		case 7:
			return "Connection lost";
		case 8:
			return "Operation not supported.";
		case 9:
			return "The handle value was invalid.";
		case 10:
			return "The file path does not exist or is invalid.";
		case 11:
			return "File already exists.";
		case 12:
			return "The file is on read-only media, or the media is write protected.";
		case 13:
			return "The requested operation cannot be completed because there is no" + "media available in the drive.";
		case 14:
			return "Out of space.";
		case 15:
			return "Quota exceeded.";
		case 16:
			return "The principal specified is unknown.";
		case 17:
			return "The file could not be opened because it is locked by another process.";
		case 18:
			return "The directory is not empty.";
		case 19:
			return "The specified file is not a directory.";
		case 20:
			return "The filename is not valid.";
		case 21:
			return "Too many symbolic links.";
		case 22:
			return "The file cannot be deleted.";
		case 23:
			return "One of the parameters was invalid.";
		case 24:
			return "The specified file is a directory.";
		case 25:
		case 26:
			return "The byte range could not be locked.";
		case 27:
			return "An operation was attempted on a file for which a delete operation " + "is pending.";
		case 28:
			return "File is corrupt.";
		case 29:
			return "The specified owner is not valid.";
		case 30:
			return "The specified group is not valid.";
		case 31:
			return "The byte range lock could not be obtained.";
		default:
			return "Server error.";
		}
	}

	/**
	 * Under Unix rules only a lone backslash changes, becoming the root "/"; every other path is
	 * returned as given.
	 */
	public static String normalizePath(boolean unix, String path)
	{
		if (unix)
		{
			if (path.equals("\\"))
				path = "/";
		}
		return path;
	}

	public static String combinePath(boolean unix, String path1, String path2)
	{
		if (unix)
		{
			// Null parts count as empty and an absolute path2 replaces path1: ("/home", "a") gives
			// "/home/a", ("", "a") gives "a", ("x", "/y") gives "/y".
			if (path1 == null)
				path1 = "";
			if (path2 == null)
				path2 = "";
			
			if (path2.startsWith("/"))
				return path2;
			
			if (path1.length() > 0)
			{
				if (!path1.endsWith("/"))
					path1 = path1 + "/";
			}
			return path1 + path2;
		}
		else
		{
			// Other paths are joined by CollectionUtil.combine and every backslash is then
			// replaced by AlgorithmNames.separator.
			String path = CollectionUtil.combine(path1, path2);
			return path.replaceAll("\\\\", AlgorithmNames.separator);
		}
	}

	/**
	 * True only when both arrays are non-empty and differ, so null, empty or identical inputs skip
	 * replacement.
	 */
	public static boolean needsReplacement(byte[] pattern, byte[] replacement)
	{
		if (pattern == null || pattern.length == 0)
			return false;

		if (replacement == null || replacement.length == 0)
			return false;

		return !ByteArrays.areEqual(pattern, replacement);
	}

	public static void writeReplaced(OutputStream bout, byte[] source, byte[] pattern, byte[] replacement) throws IOException
	{
		int i = 0;
		// Scans left to right and resumes after each match, so matches never overlap: source
		// "aaa", pattern "aa", replacement "b" writes "ba".
		while (i < source.length)
		{
			boolean found = false;

			if (i + pattern.length <= source.length)
			{
				found = true;
				for (int k = 0; k < pattern.length; k++)
				{
					if (source[i + k] != pattern[k])
					{
						found = false;
						break;
					}
				}
			}
			if (found)
			{
				bout.write(replacement);
				i += pattern.length;
			}
			else
			{
				bout.write(source, i, 1);
				i++;
			}
		}
	}

	public static byte[] replaceBytes(byte[] source, byte[] pattern, byte[] replacement, int length) throws IOException
	{
		int adjustment = 0;
		ByteBuffer bout = new ByteBuffer();
		int i = 0;
		while (i < length)
		{
			boolean found = false;

			if (i + pattern.length <= length)
			{
				found = true;
				for (int k = 0; k < pattern.length; k++)
				{
					if (source[i + k] != pattern[k])
					{
						found = false;
						break;
					}
				}
			}
			if (found)
			{
				for (int j = 0; j < replacement.length; j++)
				{
					bout.append(replacement[j]);
				}
				// adjustment tracks the net size change so the result is cut to its exact length:
				// "abcab" with pattern "ab" and replacement "xyz" gives adjustment 2 and the 7
				// bytes "xyzcxyz".
				adjustment += replacement.length - pattern.length;
				i += pattern.length;
			}
			else
			{
				bout.append(source[i]);
				i++;
			}
		}
		byte[] data = new byte[length + adjustment];
		System.arraycopy(bout.getBuffer(), 0, data, 0, data.length);

		return data;
	}

	/**
	 * An empty list, an ID of 2 or an ID above the last entry's is appended directly; otherwise
	 * the packet is inserted to keep ascending order.
	 */
	@SuppressWarnings("unchecked")
	public static void addSortedPacket(ByteInput packet, Vector packets)
	{
		if (packets.size() == 0)
		{
			packets.add(packet);
			return;
		}

		int requestID = packet.getInt(1);
		if (requestID == 2)
		{
			packets.add(packet);
			return;
		}

		ByteInput last = (ByteInput)packets.lastElement();
		int lastID = last.getInt(1);
		if (lastID < requestID)
		{
			packets.add(packet);
			return;
		}

		// Inserts after the nearest smaller ID, so an equal ID lands before existing equals: IDs
		// [3, 5] plus 5 gives [3, new 5, 5]; with no smaller ID it goes first.
		for (int i = packets.size() - 2; i >= 0; i--)
		{
			ByteInput existing = (ByteInput)packets.get(i);
			int existingID = existing.getInt(1);
			if (existingID < requestID)
			{
				packets.insertElementAt(packet, i + 1);
				return;
			}
		}
		packets.insertElementAt(packet, 0);
	}

	public static ByteInput createPacket(byte type)
	{
		ByteInput request = new ByteInput();
		request.writeInt(0); // reserve size for the length field.
		request.writeByte(type);
		if (type != 1 && type != 2) // INIT and VERSION carry no request ID
			request.writeInt(0); // reserve size for the request ID field.
		// Both reserved ints stay zero here; none of the builders in this class overwrites them.
		return request;
	}

	public static ByteInput createOpenRequest(String path, String utf8Path, int openFlags, long size, int version, int acquireFlags, boolean caseSensitive, boolean utf8, String basePath, String multibyteEncoding)
	{
		// Maps caseSensitive true to compressType 1 and false to 0, which select the matching
		// pflags branches for openFlags 4, 14 and 18.
		return createOpenRequest(path, utf8Path, openFlags, size, version, acquireFlags, caseSensitive ? 1 : 0, utf8, basePath, multibyteEncoding);
	}
	
	public static ByteInput createOpenRequest(String path, String utf8Path, int openFlags, long size, int version, int acquireFlags, int compressType, boolean utf8, String basePath, String multibyteEncoding)
	{
		
		// utf8 selects the Unix rules in normalizePath and combinePath; a utf8Path not starting
		// with the normalized basePath is joined onto path.
		String requestPath = utf8Path;
		if (!requestPath.startsWith(normalizePath(utf8, basePath)))
			requestPath = combinePath(utf8, path, utf8Path);
		
		ByteInput request = createPacket((byte)3);
		request.writeString(requestPath, multibyteEncoding);

		int pflags = 0;
		// From version 5 an extra int precedes pflags, so the field layout depends on version.
		// Unknown openFlags values write no extra int even then.
		switch (openFlags)
		{
		case 3:
		case 15:
		case 17:
			if (version >= 5)
			{
				request.writeInt(129);
			}
			if (version <= 4)
				pflags = 1;
			else
				pflags = 2;
			break;
		case 4:
		case 14:
		case 18:
			if (version >= 5)
			{
				int desiredAccess = 258;
				if (size > 0)
					desiredAccess |= 4;
				request.writeInt(desiredAccess);
			}
			// Example: version 3, size 0, compressType 1 gives pflags 2 | 8 | 0x10 = 26; at
			// version 5 with size 100 the extra int is 258 | 4 = 262 and pflags is 2.
			if (version <= 4)
			{
				pflags = 2;
				if (size == 0)
				{
					pflags |= 8;
					if (compressType == 1)
						pflags |= 0x10;
					else if (compressType == 0)
						pflags |= 0x20;
				}
			}
			else if (size > 0)
				pflags = 2;
			else if (compressType == 1)
				pflags = 1;
			else if (compressType == 0)
				pflags = 0;
			else
				pflags = 3;
			break;
		case 5:
			if (version >= 5)
			{
				request.writeInt(262);
			}
			if (version <= 4)
				pflags = 14;
			else
				pflags = 11;
			break;
		case 12:
			if (version >= 5)
			{
				request.writeInt(258);
			}
			pflags = 2;
			break;
		default:
			break;
		}
		
		// acquireFlags 1 adds a version-dependent bit, 0x40 at version 4 and 0x20 from version 5;
		// below version 4 it adds nothing.
		if (acquireFlags == 1 && version >= 4)
		{
			if (version == 4)
				pflags |= 0x40;
			else
				pflags |= 0x20;
		}
		
		request.writeInt(pflags);

		// write attributes
		ArchiveEntry attrs = new ArchiveEntry();
		// An ArchiveEntry with extra flags 1 and flags 0 is serialized after pflags in the layout
		// for version, ending the request.
		attrs.setExtraFlags(1);
		attrs.setFlags(0);
		attrs.write(request, version);
		return request;
	}

	public static ByteInput createReadRequest(byte[] handle, long offset, int n)
	{
		ByteInput request = createPacket((byte)5);
		request.writeByteString(handle);
		request.writeLong(offset);
		request.writeInt(n);
		return request;
	}

	public static ByteInput createWriteRequest(byte[] handle, long offset, byte[] source, int index, int length, int fileEncoding, byte[] stringToReplace, byte[] replacementString) throws IOException
	{
		ByteInput request = createPacket((byte)6);
		request.writeByteString(handle);
		request.writeLong(offset);
		byte[] data = null;
		// Replacement happens only for fileEncoding 1 with a usable pattern; the replaced copy may
		// change length, so it is written with its own length.
		if (fileEncoding == 1 && needsReplacement(stringToReplace, replacementString))
		{
			data = replaceBytes(Arrays.copyOfRange(source, index, index + length), stringToReplace, replacementString, length);
			request.writeByteStringRange(data, 0, data.length);
		}
		else
		{
			request.writeByteStringRange(source, index, length);
			System.arraycopy(source, index, new byte[length], 0, length);
		}
		return request;
	}
}
