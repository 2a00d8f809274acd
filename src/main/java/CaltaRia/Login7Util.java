/*
 * Builds the LOGIN7 message and parses the token stream the server sends back during login.
 * readTokens walks an answer once: it adds error and FEDAUTHINFO tokens to a list, puts feature
 * acknowledgements into a table and returns the LOGINACK version. collectFeatures keeps these
 * results for the caller, while buildRequest throws the first error and condenses the rest into
 * PRELOGIN-style options. writeLogin7Header precomputes the string offsets, then writes the fixed
 * header, the strings and the feature extension in one pass.
 */
package CaltaRia;

import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;

/**
 * Writes LOGIN7 (MS-TDS 2.2.6.4) and reads the tokens of the login's answers.
 */
final class Login7Util
{
    /**
     * Reads the answer to a login message: its error and FEDAUTHINFO tokens go to tokens, the
     * features it acknowledges to features.
     */
    public static void collectFeatures(Packet response, ArrayList<Base> tokens, Hashtable<Integer, byte[]> features) throws Exception
    {
        readTokens(response.getData(), tokens, features);
    }

    /**
     * Reads the answer that ends a login and throws its error. What it acknowledged comes back as
     * options: the LOGINACK's TDS version as option 0, and FEDAUTH as option 6.
     */
    public static PreloginResponse buildRequest(Packet response, Hashtable<Integer, byte[]> features) throws Exception
    {
        ArrayList<Base> tokens = new ArrayList<Base>();
        // The features table keeps whatever an earlier call put into it, and this call adds to it.
        byte[] version = readTokens(response.getData(), tokens, features);
        for (Base token : tokens)
        {
            // Only the first error token is thrown; any later ones are not reported.
            if (token instanceof ErrorToken)
            {
                Empty error = ((ErrorToken) token).value;
                throw new LoginFailedException(error.number, error.state, error.message);
            }
        }
        ArrayList<PreloginOption> options = new ArrayList<PreloginOption>();
        if (version != null)
            options.add(new PreloginOption(0, version));
        // Feature id 2 among the acknowledgements becomes option 6 with value 1; that feature's
        // data is not passed on.
        if (features.containsKey(2))
            options.add(new PreloginOption(6, new byte[] { 1 }));
        return new PreloginResponse(options);
    }

    /**
     * @return The TDS version of the LOGINACK, or null when there is none.
     */
    private static byte[] readTokens(byte[] d, ArrayList<Base> tokens, Hashtable<Integer, byte[]> features) throws Exception
    {
        byte[] version = null;
        int at = 0;
        while (at < d.length)
        {
            // at now points past the type byte, and each case reads its length and fields relative
            // to it.
            int type = d[at++] & 0xFF;
            switch (type)
            {
            case 0xAA:
                // The layout after the type is a 2-byte length, a 4-byte number at +2, the state
                // at +6, the byte at +7 given to ErrorToken, the message length in characters at
                // +8 and the UTF-16LE message at +10. A 5-character message therefore takes 10
                // bytes.
                tokens.add(new ErrorToken(d[at + 7], new Empty(ByteCodec.getIntLE(d, at + 2), d[at + 6],
                    new String(d, at + 10, ByteCodec.getShortLE(d, at + 8) * 2, StandardCharsets.UTF_16LE))));
                at += 2 + ByteCodec.getShortLE(d, at);
                break;
            case 0xAB:
            case 0xE3:
                // Tokens with a 2-byte length are skipped whole; a length of 20 moves at forward
                // by 22.
                at += 2 + ByteCodec.getShortLE(d, at);
                break;
            case 0xAD:
                // The four bytes after the length and the byte that follows it are kept as the
                // version.
                version = Arrays.copyOfRange(d, at + 3, at + 7);
                at += 2 + ByteCodec.getShortLE(d, at);
                break;
            case 0xAE:
                // Each acknowledgement is a 1-byte feature id, a 4-byte length and that many
                // bytes, repeated until an id of 0xFF. An entry of length 3 advances at by 8, and
                // a later entry with the same id replaces an earlier one.
                for (; (d[at] & 0xFF) != 0xFF; at += 5 + ByteCodec.getIntLE(d, at + 1))
                    features.put((int) d[at], Arrays.copyOfRange(d, at + 5, at + 5 + ByteCodec.getIntLE(d, at + 1)));
                // Steps over the 0xFF terminator.
                at++;
                break;
            case 0xEE:
                tokens.add(readFedAuthInfo(d, at + 4));
                // This token has a 4-byte length, read from the bytes right after the type.
                at += 4 + ByteCodec.getIntLE(d, at);
                break;
            case 0xFD:
            case 0xFE:
            case 0xFF:
                // These tokens have no length field and take a fixed 12 bytes after the type.
                at += 12;
                break;
            default:
                // Any other type stops parsing, since its length cannot be known; the SQL state is
                // 08S01.
                throw new SQLException("The token type " + type + " is not expected in the answer to a login.", "08S01");
            }
        }
        return version;
    }

    /**
     * FEDAUTHINFO: a count, then id, length and offset (from the count) of each UCS-2 value; id 1
     * is the STS URL, 2 the SPN.
     */
    private static FedAuthInfoToken readFedAuthInfo(byte[] d, int start)
    {
        String sts = "";
        String spn = "";
        for (int i = 0; i < ByteCodec.getIntLE(d, start); i++)
        {
            // After the 4-byte count, entries are 9 bytes each: the id at +0, the length at +1 and
            // the offset at +5.
            int entry = start + 4 + i * 9;
            // The offset counts from the count field at start, and the length is in bytes, so a
            // length of 10 is 5 characters.
            String value = new String(d, start + ByteCodec.getIntLE(d, entry + 5), ByteCodec.getIntLE(d, entry + 1), StandardCharsets.UTF_16LE);
            // Ids other than 1 and 2 are read but dropped; a missing id leaves its value empty.
            if (d[entry] == 1)
                sts = value;
            else if (d[entry] == 2)
                spn = value;
        }
        return new FedAuthInfoToken(spn, sts);
    }

    /**
     * Writes a LOGIN7 message: the fixed part, then host name, user, password (none), application
     * name, server name, the extension's offset, interface name and language (none), database, and
     * the feature extension with its terminator.
     */
    public static void writeLogin7Header(ByteWriter w, long tdsVersion, int packetSize, long clientProgVer,
                                         byte optionFlags1, byte optionFlags2, byte typeFlags, byte optionFlags3,
                                         String appName, String hostName, String userName, String serverName,
                                         String database, byte[] clientId, byte[] features)
    {
        // Entry 5 is not a string: its null marks the 4 bytes that will hold the feature
        // extension's offset.
        String[] fields = { hostName, userName, "", appName, serverName, null, "", "", database };
        ByteWriter data = new ByteWriter();
        // The fixed part is 94 bytes: six 4-byte ints, four flag bytes, two more ints, nine
        // offset/length pairs, the 6-byte client id, three more pairs and a final int.
        int offset = 94;
        int[] positions = new int[fields.length];
        for (int i = 0; i < fields.length; i++)
        {
            // Offsets are absolute from the message start. For example, host "ab" sits at 94 and
            // takes 4 bytes, so a user "u" starts at 98.
            positions[i] = offset + data.toByteArray().length;
            data.writeBytes(fields[i] == null ? new byte[4] : fields[i].getBytes(StandardCharsets.UTF_16LE));
        }
        byte[] variable = data.toByteArray();
        // The feature extension follows right after the strings, so its offset is 94 plus their
        // total byte length.
        int extension = offset + variable.length;
        // The extension field holds the offset of the feature extension.
        for (int i = 0; i < 4; i++)
            variable[positions[5] - offset + i] = (byte) (extension >> (8 * i));

        // The total length counts the header, the strings, the features and the one terminator
        // byte.
        w.writeInt(extension + features.length + 1);
        w.writeInt((int) tdsVersion);
        w.writeInt(packetSize);
        w.writeInt((int) clientProgVer);
        w.writeInt(0);
        w.writeInt(0);
        w.writeByte(optionFlags1);
        w.writeByte(optionFlags2);
        w.writeByte(typeFlags);
        w.writeByte(optionFlags3);
        w.writeInt(0);
        w.writeInt(0x409);
        for (int i = 0; i < fields.length; i++)
        {
            // Lengths are in characters, not bytes, except for the 4-byte placeholder; an empty
            // password or name gives 0.
            int length = fields[i] == null ? 4 : fields[i].length();
            // Offsets and lengths are written as 16-bit little-endian values, so only the low 16
            // bits of each are kept.
            w.writeByte(positions[i]);
            w.writeByte(positions[i] >> 8);
            w.writeByte(length);
            w.writeByte(length >> 8);
        }
        // Pads or truncates the client id to exactly 6 bytes.
        w.writeBytes(Arrays.copyOf(clientId, 6));
        for (int i = 0; i < 3; i++)
        {
            // All three pairs point at the extension offset with zero length.
            w.writeByte(extension);
            w.writeByte(extension >> 8);
            w.writeByte(0);
            w.writeByte(0);
        }
        w.writeInt(0);
        w.writeBytes(variable);
        w.writeBytes(features);
        // Ends the feature list with the 0xFF terminator that the total length already counted.
        w.writeByte(0xFF);
    }
}
