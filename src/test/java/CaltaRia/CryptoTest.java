package CaltaRia;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.crypto.BufferedBlockCipher;
import org.bouncycastle.crypto.engines.IDEAEngine;
import org.bouncycastle.crypto.engines.TEAEngine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.modes.CFBBlockCipher;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;

import org.junit.jupiter.api.Test;

class CryptoTest {

  static byte[] hex(String s) {
    byte[] b = new byte[s.length() / 2];
    for (int i = 0; i < b.length; i++) {
      b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
    }
    return b;
  }

  static byte[] ascii(String s) {
    return s.getBytes(StandardCharsets.US_ASCII);
  }

  @Test
  void digestsGivePublishedAnswers() throws Exception {
    // RFC 1320, RIPEMD-160 paper, FIPS 180-4 SHA-512/256 example, Keccak-256 reference.
    assertArrayEquals(hex("a448017aaf21d8525fc10ae87aa6729d"), new Md4Digest().computeHash(ascii("abc")));
    assertArrayEquals(hex("e33b4ddc9c38f2199c3e7b164fcc0536"), new Md4Digest().computeHash(ascii("12345678901234567890123456789012345678901234567890123456789012345678901234567890")));
    assertArrayEquals(hex("8eb208f7e05d987a9b044a8e98c6b087f15a0bfc"), new RipeMd160Digest().computeHash(ascii("abc")));
    assertArrayEquals(hex("53048e2681941ef99b2e29b76b4c7dabe4c2d0c634fc6d46e0e2f13107e7af23"), new LongHashDigest().computeHash(ascii("abc")));
    assertArrayEquals(hex("4e03657aea45a94fc7d47ba826c8d667c0d1e6e33a64a036ec44f58fa12d6c45"), new WideHashDigest().computeHash(ascii("abc")));
    // FIPS 180-4 SHA-1 examples, the second across two blocks.
    Sha1Digest sha1 = new Sha1Digest();
    sha1.update(ascii("abc"), 0, 3);
    assertArrayEquals(hex("a9993e364706816aba3e25717850c26c9cd0d89d"), sha1.getDigestBytes());
    sha1.reset();
    byte[] two = ascii("abcdbcdecdefdefgefghfghighijhijkijkljklmklmnlmnomnopnopq");
    sha1.update(two, 0, 20);
    sha1.update(two, 20, two.length - 20);
    assertArrayEquals(hex("84983e441c3bd26ebaae4aa1f95129e5e54670f1"), sha1.getDigestBytes());
  }

  @Test
  void longMessagesMatchTheJdkAndBouncyCastle() throws Exception {
    byte[] data = new byte[1000];
    new Random(5).nextBytes(data);
    assertArrayEquals(MessageDigest.getInstance("SHA-512/256").digest(data), new LongHashDigest().computeHash(data));
    org.bouncycastle.crypto.digests.KeccakDigest keccak = new org.bouncycastle.crypto.digests.KeccakDigest(256);
    keccak.update(data, 0, data.length);
    byte[] expected = new byte[32];
    keccak.doFinal(expected, 0);
    assertArrayEquals(expected, new WideHashDigest().computeHash(data));
    org.bouncycastle.crypto.digests.MD4Digest md4 = new org.bouncycastle.crypto.digests.MD4Digest();
    md4.update(data, 0, data.length);
    expected = new byte[16];
    md4.doFinal(expected, 0);
    assertArrayEquals(expected, new Md4Digest().computeHash(data));
    // A clone taken mid-message finishes the same message.
    LongHashDigest running = new LongHashDigest();
    running.update(data, 0, 500);
    LongHashDigest copy = (LongHashDigest) running.clone();
    copy.update(data, 500, 500);
    assertArrayEquals(MessageDigest.getInstance("SHA-512/256").digest(data), copy.digest());
  }

  private static byte[] bouncy(BufferedBlockCipher cipher, byte[] key, byte[] iv, byte[] data) throws Exception {
    cipher.init(true, new ParametersWithIV(new KeyParameter(key), iv));
    byte[] out = new byte[cipher.getOutputSize(data.length)];
    int n = cipher.processBytes(data, 0, data.length, out, 0);
    n += cipher.doFinal(out, n);
    return java.util.Arrays.copyOf(out, n);
  }

  @Test
  void blockCiphersMatchTheJdkAndBouncyCastle() throws Exception {
    byte[] key = hex("0123456789abcdeffedcba987654321089abcdef01234567");
    byte[] iv = hex("1122334455667788");
    byte[] data = ascii("Forty-one bytes of text, not whole blocks");

    Cipher des = Cipher.getInstance("DESede/CBC/PKCS5Padding");
    des.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "DESede"), new IvParameterSpec(iv));
    byte[] sealed = new KeyedBlockCipher(key, iv, BlockCipher.ENCRYPT, 0).transform(data);
    assertArrayEquals(des.doFinal(data), sealed);
    assertArrayEquals(data, new KeyedBlockCipher(key, iv, BlockCipher.DECRYPT, 0).transform(sealed));

    byte[] teaKey = java.util.Arrays.copyOf(key, 16);
    sealed = new PaddedBlockCipher(teaKey, iv, BlockCipher.ENCRYPT, 0, 32, 0, 8).transform(data);
    assertArrayEquals(bouncy(new PaddedBufferedBlockCipher(CBCBlockCipher.newInstance(new TEAEngine())), teaKey, iv, data), sealed);
    assertArrayEquals(data, new PaddedBlockCipher(teaKey, iv, BlockCipher.DECRYPT, 0, 32, 1, 8).transform(sealed));

    sealed = new RC5Stream(teaKey, iv, BlockCipher.ENCRYPT, 0).transform(data);
    assertArrayEquals(bouncy(new BufferedBlockCipher(CFBBlockCipher.newInstance(new IDEAEngine(), 64)), teaKey, iv, data), sealed);
    assertArrayEquals(data, new RC5Stream(teaKey, iv, BlockCipher.DECRYPT, 0).transform(sealed));

    // A wrong key shows as bad padding, and cut cipher text as a partial block.
    assertThrows(CryptoException.class, () -> new KeyedBlockCipher(hex("00112233445566778899aabbccddeeff0011223344556677"), iv, BlockCipher.DECRYPT, 0).transform(des.doFinal(data)));
    assertThrows(CryptoException.class, () -> new KeyedBlockCipher(key, iv, BlockCipher.DECRYPT, 0).transform(new byte[12]));
  }

  @Test
  void passwordCipherRoundTripsText() throws Exception {
    PasswordCipher cipher = PasswordCipher.create("correct horse");
    String sealed = cipher.encrypt("s3cret value");
    assertNotEquals(sealed, cipher.encrypt("s3cret value"));
    assertEquals("s3cret value", PasswordCipher.create("correct horse").decrypt(sealed));
    assertThrows(Exception.class, () -> PasswordCipher.create("wrong").decrypt(sealed));
    // A text with one altered bit of its IV fails as well.
    byte[] altered = java.util.Base64.getDecoder().decode(sealed);
    altered[16] ^= 1;
    assertThrows(Exception.class, () -> cipher.decrypt(java.util.Base64.getEncoder().encodeToString(altered)));
    assertEquals("PASSWORD", cipher.getName());
  }

  @Test
  void sessionCipherMatchesNistAndRoundTrips() throws Exception {
    // NIST SP 800-38A F.2.1, CBC-AES128 encrypt, first block.
    SessionCipher nist = new SessionCipher();
    nist.setPadding(false);
    nist.setCipher(new CipherEngine("AES", Cipher.ENCRYPT_MODE, hex("2b7e151628aed2a6abf7158809cf4f3c"), hex("000102030405060708090a0b0c0d0e0f"), true));
    nist.process(hex("6bc1bee22e409f96e93d7e117393172a"));
    assertArrayEquals(hex("7649abac8119b246cee98e9b12e9197d"), nist.getOutput());

    SessionCipher sealer = new SessionCipher();
    sealer.init(Cipher.ENCRYPT_MODE);
    sealer.update(ascii("first part, "));
    sealer.process(ascii("and the last part of the message"));
    byte[] sealed = sealer.getOutput();
    assertEquals(48, sealed.length);
    SessionCipher opener = new SessionCipher();
    opener.init(Cipher.DECRYPT_MODE);
    opener.process(sealed);
    assertEquals("first part, and the last part of the message", new String(opener.getOutput(), StandardCharsets.US_ASCII));
    assertEquals(0, opener.nextCounter());
    assertEquals(1, opener.nextCounter());
    assertThrows(BaseException.class, () -> opener.process(new byte[5]));
  }

  @Test
  void aesSpecMatchesNist() throws Exception {
    // NIST SP 800-38A F.2.5 and F.2.6, CBC-AES256, first two blocks; the default AesSpec is a
    // 256-bit key, CBC, no padding.
    byte[] key = hex("603deb1015ca71be2b73aef0857d77811f352c073b6108d72d9810a30914dff4");
    byte[] iv = hex("000102030405060708090a0b0c0d0e0f");
    byte[] plain = hex("6bc1bee22e409f96e93d7e117393172aae2d8a571e03ac9c9eb76fac45af8e51");
    byte[] expected = hex("f58c4c04d6e5f1ba779eabfb5f7bfbd69cfc4e967edb808d679f777bc6702c7d");
    AesSpec aes = new AesSpec();
    byte[] sealed = new byte[32];
    assertEquals(32, aes.createEncryptor(key, iv).process(plain, 0, 32, sealed, 0));
    assertArrayEquals(expected, sealed);
    byte[] opened = new byte[32];
    aes.createDecryptor(key, iv).process(sealed, 0, 32, opened, 0);
    assertArrayEquals(plain, opened);
    // With PKCS#7 padding, 20 bytes are sealed as two padded blocks, as the JDK seals them, and open to 20 again.
    Crypto.setPadding(aes, 2);
    Cipher jdk = Cipher.getInstance("AES/CBC/PKCS5Padding");
    jdk.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
    assertEquals(32, aes.createEncryptor(key, iv).process(plain, 0, 20, sealed, 0));
    assertArrayEquals(jdk.doFinal(plain, 0, 20), sealed);
    assertEquals(20, aes.createDecryptor(key, iv).process(sealed, 0, 32, opened, 0));
    assertArrayEquals(java.util.Arrays.copyOf(plain, 20), java.util.Arrays.copyOf(opened, 20));
  }

  @Test
  void randomGeneratorsByName() throws Exception {
    for (String name : new String[] {"RNG", "rc4"}) {
      RandomGenerator random = RandomGenerator.getInstance(name);
      byte[] a = new byte[32];
      byte[] b = new byte[32];
      random.nextBytes(a);
      random.seed(ascii("more entropy"));
      random.nextBytes(b);
      assertFalse(java.util.Arrays.equals(a, b));
      assertFalse(java.util.Arrays.equals(new byte[32], a));
    }
    assertNotNull(RandomGenerator.getDefault());
    assertThrows(CryptoException.class, () -> RandomGenerator.getInstance("DRBG9"));
  }
}
