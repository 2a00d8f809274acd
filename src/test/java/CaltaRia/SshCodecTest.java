/*
 * Exercises the SSH codecs against fixed byte layouts and real keys: channel-request fields
 * written one by one and read back by name or format, a status message, DER integers and
 * sequences, RSA and EC private keys, PEM host keys, X.509 host-key checks and files reopened at a
 * position. Tests that need ssh-keygen are skipped through an assumption when it does not exit
 * with 0. Each test builds its own inputs, so none depends on another's state.
 */
package CaltaRia;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPrivateCrtKey;
import java.util.Arrays;
import org.junit.jupiter.api.Test;

/**
 * D6: key and field formats.
 */
class SshCodecTest
{
	@Test
	void channelRequestFieldsAreReadByNameOrFormat()
	{
		// The buffer starts with the single byte 98, and each encodeField call returns a buffer
		// with one more field appended, so the order of the calls is the field order a reader
		// walks.
		byte[] request = SshFieldCodec.encodeField(new byte[] {98}, "i", "7");
		request = SshFieldCodec.encodeField(request, "s", "pty-req");
		request = SshFieldCodec.encodeField(request, "f", "true");
		request = SshFieldCodec.encodeField(request, "s", "vt100");
		// Integer fields accept hex text: 0x50 is stored as 80, which is why the width reads back
		// as "80".
		request = SshFieldCodec.encodeField(request, "i", "0x50");
		request = SshFieldCodec.encodeField(request, "i", "24");
		assertEquals("7", SshFieldCodec.decodeFieldString(request, "channelId"));
		assertEquals("pty-req", SshFieldCodec.decodeFieldString(request, "requestType"));
		assertEquals("true", SshFieldCodec.decodeFieldString(request, "wantsReply"));
		assertEquals("vt100", SshFieldCodec.decodeFieldString(request, "TerminalType"));
		assertEquals("80", SshFieldCodec.decodeFieldString(request, "terminalWidthCharacters"));
		// A format string can be given instead of a field name; this one yields the last field,
		// 24.
		assertEquals("24", SshFieldCodec.decodeFieldString(request, "%s,i,i"));
		// a field after a boolean: x11-req's single-connection flag, then the auth protocol
		byte[] x11 = SshFieldCodec.encodeField(SshFieldCodec.encodeField(new byte[] {98, 0, 0, 0, 7}, "s", "x11-req"), "f", "false");
		// This buffer's first five bytes are written directly: 98, then the channel id 7 as four
		// big-endian bytes, instead of through encodeField.
		x11 = SshFieldCodec.encodeField(SshFieldCodec.encodeField(x11, "f", "false"), "s", "MIT-MAGIC-COOKIE-1");
		assertEquals("MIT-MAGIC-COOKIE-1", SshFieldCodec.decodeFieldString(x11, "x11AuthProtocol"));
		// The request holds only the leading byte, the id, the one-byte string "x" and one
		// boolean, so there is no field named "nothing" and decodeField fails with code 1500.
		assertEquals(1500, assertThrows(BaseException.class, () -> SshFieldCodec.decodeField(new byte[] {98, 0, 0, 0, 7, 0, 0, 0, 1, 'x', 0}, "nothing")).getCode());
	}

	@Test
	void channelStatusMessageRoundTrips()
	{
		ChannelStatusMessage message = new ChannelStatusMessage();
		message.setStatus(3);
		message.setFlags(5);
		message.setPayload(new byte[] {1, 2});
		byte[] bytes = message.toBytes();
		// The layout is a leading byte 7, then status and flags as four big-endian bytes each,
		// then the payload with no length prefix, 11 bytes in all.
		assertArrayEquals(new byte[] {7, 0, 0, 0, 3, 0, 0, 0, 5, 1, 2}, bytes);
		ChannelStatusMessage read = new ChannelStatusMessage();
		read.fromBytes(bytes);
		assertEquals(3, read.getStatus());
		assertEquals(5, read.getFlags());
		assertArrayEquals(new byte[] {1, 2}, read.getPayload());
	}

	@Test
	void rsaPrivateKeyDecodesAndEncodesAgain() throws Exception
	{
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		RSAPrivateCrtKey key = (RSAPrivateCrtKey) generator.generateKeyPair().getPrivate();
		// PKCS#8 holds the PKCS#1 RSAPrivateKey as its last element, from offset 26 for this size
		byte[] pkcs8 = key.getEncoded();
		RsaPrivateKeySequence rsa = new RsaPrivateKeySequence();
		// with the modulus cut off, decoding stops after the version
		assertEquals(33, rsa.decode(Arrays.copyOf(pkcs8, 126), 26));
		assertFalse(rsa.complete);
		// On the full input, decode returns the end offset, which equals the PKCS#8 length because
		// the RSA key is its last element.
		assertEquals(pkcs8.length, rsa.decode(pkcs8, 26));
		assertTrue(rsa.complete);
		assertEquals(key.getModulus(), rsa.modulus.getValue());
		assertEquals(key.getCrtCoefficient(), rsa.coefficient.getValue());
		AsnWriter writer = new AsnWriter();
		rsa.encode(writer);
		// Re-encoding must reproduce the input bytes from offset 26 exactly, so field order and
		// lengths survive the round trip.
		assertArrayEquals(Arrays.copyOfRange(pkcs8, 26, pkcs8.length), writer.toByteArray());
	}

	@Test
	void ecPrivateKeyDecodesWithNamedCurveAndPublicKey() throws Exception
	{
		File file = Files.createTempFile("ec", "").toFile();
		// The temporary file is deleted so ssh-keygen finds the path free, and writes the key
		// there with its public key beside it under .pub.
		file.delete();
		file.deleteOnExit();
		org.junit.jupiter.api.Assumptions.assumeTrue(Sshd.run("ssh-keygen", "-q", "-t", "ecdsa", "-b", "384", "-m", "PEM", "-N", "", "-f", file.getPath()) == 0);
		String pem = new String(Files.readAllBytes(file.toPath()));
		// The regex drops the PEM header and footer, and the MIME decoder skips the line breaks,
		// leaving the DER key for EcKeyDecoder.
		EcKeyDecoder key = new EcKeyDecoder(java.util.Base64.getMimeDecoder().decode(pem.replaceAll("-----[A-Z ]+-----", "")), "");
		HostKey publicKey = new HostKey(1, Files.readAllBytes(new File(file.getPath() + ".pub").toPath()), "", "");
		// The public key the decoder derives must equal the one parsed from the .pub file.
		assertEquals(publicKey.getPublicKey(), key.publicKey);
		assertEquals(384, key.privateKey.getParams().getCurve().getField().getFieldSize());
		// as openssl ecparam -genkey writes it, with the curve's parameters before the key
		String withParameters = "-----BEGIN EC PARAMETERS-----\nBgUrgQQAIg==\n-----END EC PARAMETERS-----\n" + pem;
		// HostKey must step over the parameters block that comes before the key and end with the
		// same public key.
		assertEquals(publicKey.getPublicKey(), new HostKey(1, withParameters.getBytes(), "", "").getPublicKey());
		// Three bytes that cannot hold an EC key are rejected with code 280.
		assertEquals(280, assertThrows(ExceptionFormatter.class, () -> new EcKeyDecoder(new byte[] {4, 1, 0}, "")).getCode());
	}

	@Test
	void encryptedPemKeyFailsWith280() throws Exception
	{
		File file = Files.createTempFile("pem", "").toFile();
		file.delete();
		file.deleteOnExit();
		// The key is written with the passphrase "phrase" while HostKey is given none, so loading
		// fails with 280.
		org.junit.jupiter.api.Assumptions.assumeTrue(Sshd.run("ssh-keygen", "-q", "-t", "rsa", "-m", "PEM", "-N", "phrase", "-f", file.getPath()) == 0);
		assertEquals(280, assertThrows(BaseException.class, () -> new HostKey(1, Files.readAllBytes(file.toPath()), "", "")).getCode());
	}

	@Test
	void selfSignedHostCertificatePassesOnlyAsAGivenIssuerForItsHost() throws Exception
	{
		java.nio.file.Path dir = Files.createTempDirectory("x509");
		String keytool = System.getProperty("java.home") + "/bin/keytool";
		String store = dir.resolve("host.p12").toString();
		// keytool's exit codes go unchecked; if it fails, the test fails when host.cer is read.
		Sshd.run(keytool, "-genkeypair", "-keyalg", "RSA", "-dname", "CN=sshhost", "-ext", "san=dns:sshhost", "-alias", "host", "-keystore", store, "-storepass", "secret");
		Sshd.run(keytool, "-exportcert", "-file", dir.resolve("host.cer").toString(), "-alias", "host", "-keystore", store, "-storepass", "secret");
		HostKey certificate = new HostKey(Files.readAllBytes(dir.resolve("host.cer")));
		String[] error = new String[1];
		String[] message = new String[1];
		// With no issuers, the self-signed certificate is refused with 1030.
		assertEquals(1030, HostKeyVerifier.verify(certificate, new java.util.Vector(), "sshhost", "", 0, "", "", error, message));
		java.util.Vector issuers = new java.util.Vector(Arrays.asList(certificate));
		// Listing the certificate as its own issuer lets it pass for sshhost, the name in its CN
		// and DNS SAN.
		assertEquals(0, HostKeyVerifier.verify(certificate, issuers, "sshhost", "", 0, "", "", error, message));
		// The same issuer still fails for a host name the certificate does not carry.
		assertEquals(1030, HostKeyVerifier.verify(certificate, issuers, "otherhost", "", 0, "", "", error, message));
	}

	@Test
	void integerValuesKeepTheirSign()
	{
		IntValue value = new IntValue();
		value.value = -129;
		Encoder encoder = new Encoder();
		value.encode(encoder);
		// -129 needs two bytes of two's complement, FF 7F, since one byte ends at -128; the
		// encoding is tag 2, length 2, then those bytes.
		assertArrayEquals(new byte[] {2, 2, (byte) 0xff, 0x7f}, encoder.toByteArray());
		IntValue read = new IntValue();
		// decode returns the offset after the value: 0 plus 2 header bytes plus 2 content bytes
		// gives 4.
		assertEquals(4, read.decode(encoder.toByteArray(), 0));
		assertEquals(-129, read.value);
		// An integer with five content bytes is refused with code 446.
		assertEquals(446, assertThrows(ExceptionFormatter.class, () -> new IntValue().decode(new byte[] {2, 5, 1, 0, 0, 0, 0}, 0)).getCode());
	}

	@Test
	void chainedAndMultiSectionMessagesRoundTrip() throws Exception
	{
		byte[] chained = {48, 6, 4, 1, 'h', 4, 1, 'p'};
		ChainedCodec codec = new ChainedCodec();
		// A SEQUENCE of length 6 holding two one-byte OCTET STRINGs; decode returns the end
		// offset, 2 + 6 = 8.
		assertEquals(8, codec.decode(chained, 0));
		assertTrue(codec.complete);
		ByteWriter out = new ByteWriter();
		codec.write(out);
		assertArrayEquals(chained, out.toByteArray());

		// The sequence length 9 adds INTEGER 9 after the two strings; the reader takes it as a
		// checksum and enables its codec, reading 2 + 9 = 11 bytes.
		byte[] withChecksum = {48, 9, 4, 1, 'h', 4, 1, 'b', 2, 1, 9};
		MultiFormatReader reader = new MultiFormatReader();
		assertEquals(11, reader.read(withChecksum, 0));
		assertTrue(reader.checksumCodec.isEnabled());
		PacketWriter writer = new PacketWriter();
		reader.writeTo(writer);
		assertArrayEquals(withChecksum, writer.toByteArray());
		MultiFormatReader plain = new MultiFormatReader();
		// Here the sequence has length 6 and is followed by an empty OCTET STRING outside it, not
		// an INTEGER, so the checksum codec stays off.
		plain.read(new byte[] {48, 6, 4, 1, 'h', 4, 1, 'b', 4, 0}, 0);
		assertFalse(plain.checksumCodec.isEnabled());
	}

	@Test
	void fileOpenedAtPositionKeepsItsStart() throws Exception
	{
		File file = Files.createTempFile("resume", "").toFile();
		file.deleteOnExit();
		Files.write(file.toPath(), "0123456789".getBytes());
		NetworkFileFactory files = new NetworkFileFactory();
		// openAt with position 4 leaves the file 4 bytes long, cutting off everything after the
		// resume point.
		try (RandomAccessFile resumed = files.openAt(file.getPath(), 4)) {
			assertEquals(4, resumed.length());
		}
		// The four bytes before the position survive unchanged.
		assertEquals("0123", new String(Files.readAllBytes(file.toPath())));
	}
}
