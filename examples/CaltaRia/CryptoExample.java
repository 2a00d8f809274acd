/*
 * Runs one piece of text through each hash and cipher and prints the results. The arguments are
 * joined with spaces and taken as UTF-8. Each digest prints its hash in hex. Each cipher encrypts
 * with one instance and decrypts with a second one built from the same key and IV, so each printed
 * line shows both the ciphertext and the text that came back. The password and session ciphers
 * follow the same pattern through their own calls.
 */
package CaltaRia;

import java.nio.charset.StandardCharsets;

/**
 * Hashes the text given and encrypts it with each cipher, then decrypts it back.
 * Run: mvn -B -q test-compile exec:java -Dexec.mainClass=CaltaRia.CryptoExample -Dexec.classpathScope=test -Dexec.args="hello world"
 */
public class CryptoExample
{
	public static void main(String[] args) throws Exception
	{
		byte[] text = String.join(" ", args).getBytes(StandardCharsets.UTF_8);
		System.out.println("MD4         " + ByteArrays.toHex(new Md4Digest().computeHash(text)));
		System.out.println("RIPEMD-160  " + ByteArrays.toHex(new RipeMd160Digest().computeHash(text)));
		System.out.println("SHA-512/256 " + ByteArrays.toHex(new LongHashDigest().computeHash(text)));
		System.out.println("Keccak-256  " + ByteArrays.toHex(new WideHashDigest().computeHash(text)));

		// A 24-byte ASCII key for KeyedBlockCipher; the two ciphers after it take the 16-byte
		// key16.
		byte[] key = "0123456789abcdef01234567".getBytes(StandardCharsets.US_ASCII);
		// One 8-byte IV, all three block ciphers use it in both directions.
		byte[] iv = new byte[8];
		byte[] sealed = new KeyedBlockCipher(key, iv, BlockCipher.ENCRYPT, 0).transform(text);
		System.out.println("3DES-CBC    " + ByteArrays.toHex(sealed) + " -> "
			+ new String(new KeyedBlockCipher(key, iv, BlockCipher.DECRYPT, 0).transform(sealed), StandardCharsets.UTF_8));
		byte[] key16 = "0123456789abcdef".getBytes(StandardCharsets.US_ASCII);
		// The encrypting and decrypting instances differ in the direction and in the sixth
		// argument, 0 here and 1 when decrypting.
		sealed = new PaddedBlockCipher(key16, iv, BlockCipher.ENCRYPT, 0, 32, 0, 8).transform(text);
		System.out.println("TEA-CBC     " + ByteArrays.toHex(sealed) + " -> "
			+ new String(new PaddedBlockCipher(key16, iv, BlockCipher.DECRYPT, 0, 32, 1, 8).transform(sealed), StandardCharsets.UTF_8));
		sealed = new RC5Stream(key16, iv, BlockCipher.ENCRYPT, 0).transform(text);
		System.out.println("IDEA-CFB    " + ByteArrays.toHex(sealed) + " -> "
			+ new String(new RC5Stream(key16, iv, BlockCipher.DECRYPT, 0).transform(sealed), StandardCharsets.UTF_8));

		PasswordCipher password = PasswordCipher.create("a password");
		String secret = password.encrypt(new String(text, StandardCharsets.UTF_8));
		System.out.println("PASSWORD    " + secret + " -> " + password.decrypt(secret));

		// init must come before process, and getOutput is read after process. Decryption uses a
		// separate instance, opener, given the same calls in DECRYPT_MODE.
		SessionCipher session = new SessionCipher();
		session.init(javax.crypto.Cipher.ENCRYPT_MODE);
		session.process(text);
		sealed = session.getOutput();
		SessionCipher opener = new SessionCipher();
		opener.init(javax.crypto.Cipher.DECRYPT_MODE);
		opener.process(sealed);
		System.out.println("SESSION     " + ByteArrays.toHex(sealed) + " -> " + new String(opener.getOutput(), StandardCharsets.UTF_8));
	}
}
