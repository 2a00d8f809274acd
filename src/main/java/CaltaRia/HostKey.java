package CaltaRia;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.EdECPrivateKey;
import java.security.interfaces.EdECPublicKey;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.DSAPublicKeySpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPrivateKeySpec;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.EdECPrivateKeySpec;
import java.security.spec.NamedParameterSpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

/**
 * A host or user key: the public key, and the private key where there is one. Key types: 1 RSA,
 * 2 DSA, 3 ECDSA, 4 Edwards. Made from an X.509 certificate, from an SSH public key blob (format
 * 10), or from key file text: an OpenSSH public key line ("ssh-rsa AAAA... comment") or an
 * unencrypted PEM private key: PKCS#8 ("-----BEGIN PRIVATE KEY-----", ssh-keygen -m PKCS8), PKCS#1
 * RSA (RsaPrivateKeySequence) or SEC1 EC (EcKeyDecoder), as ssh-keygen -m PEM writes them, or ssh-keygen's
 * default openssh-key-v1 ("-----BEGIN OPENSSH PRIVATE KEY-----") of an RSA, ECDSA or Ed25519 key.
 */
public class HostKey
{
	private int keyType;
	private PublicKey publicKey;
	private PrivateKey privateKey;
	private byte[] blob;
	private X509Certificate certificate;

	public HostKey(byte[] x509)
	{
		try {
			certificate = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(x509));
		} catch (Exception e) {
			throw new BaseException(e, 1030, "Invalid host certificate: " + e.getMessage());
		}
		publicKey = certificate.getPublicKey();
		keyType = typeOf(publicKey.getAlgorithm());
		blob = x509;
	}

	public HostKey(int format, byte[] data, String password, String subject)
	{
		try {
			if (format == 10) {
				readBlob(data);
				return;
			}
			String text = new String(data, "US-ASCII").trim();
			if (!text.startsWith("-----BEGIN")) {
				readBlob(Base64.getDecoder().decode(text.split("\\s+")[1]));
				return;
			}
			// openssl ecparam -genkey writes an EC PARAMETERS block before the key
			text = text.substring(text.lastIndexOf("-----BEGIN"));
			if (text.contains("Proc-Type: 4,ENCRYPTED")) {
				throw new BaseException(280, "Cannot read key: the PEM key file is encrypted; only unencrypted keys are read.");
			}
			byte[] der = Base64.getMimeDecoder().decode(text.replaceAll("-----[A-Z ]+-----", ""));
			if (text.startsWith("-----BEGIN OPENSSH PRIVATE KEY-----")) {
				// after the magic "openssh-key-v1\0"
				readOpenSshKey(new ByteInput(der, 15, der.length - 15));
				return;
			} else if (text.startsWith("-----BEGIN EC PRIVATE KEY-----")) {
				EcKeyDecoder ec = new EcKeyDecoder(der, password);
				privateKey = ec.privateKey;
				publicKey = ec.publicKey;
			} else if (text.startsWith("-----BEGIN RSA PRIVATE KEY-----")) {
				RsaPrivateKeySequence rsa = new RsaPrivateKeySequence();
				rsa.decode(der, 0);
				privateKey = KeyFactory.getInstance("RSA").generatePrivate(new RSAPrivateCrtKeySpec(rsa.modulus.getValue(),
						rsa.publicExponent.getValue(), rsa.privateExponent.getValue(), rsa.prime1.getValue(), rsa.prime2.getValue(),
						rsa.exponent1.getValue(), rsa.exponent2.getValue(), rsa.coefficient.getValue()));
				publicKey = KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(rsa.modulus.getValue(), rsa.publicExponent.getValue()));
			} else {
				try {
					privateKey = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(der));
					RSAPrivateCrtKey rsa = (RSAPrivateCrtKey) privateKey;
					publicKey = KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(rsa.getModulus(), rsa.getPublicExponent()));
				} catch (java.security.spec.InvalidKeySpecException notRsa) {
					privateKey = KeyFactory.getInstance("EC").generatePrivate(new PKCS8EncodedKeySpec(der));
					// The public point closes the encoding: [1] BIT STRING 04||X||Y
					java.security.spec.ECParameterSpec spec = ((ECPrivateKey) privateKey).getParams();
					int size = (spec.getCurve().getField().getFieldSize() + 7) / 8;
					ECPoint w = new ECPoint(new BigInteger(1, Util.copyOf(der, der.length - 2 * size, size)),
							new BigInteger(1, Util.copyOf(der, der.length - size, size)));
					publicKey = KeyFactory.getInstance("EC").generatePublic(new ECPublicKeySpec(w, spec));
				}
			}
			keyType = typeOf(privateKey.getAlgorithm());
			blob = SshTransport.encodePublicKey(this);
		} catch (BaseException e) {
			throw e;
		} catch (Exception e) {
			throw new BaseException(e, 280, "Cannot read key: " + e.getMessage());
		}
	}

	private void readBlob(byte[] data) throws Exception
	{
		blob = data;
		ByteInput reader = new ByteInput(data);
		String type = reader.readString();
		if (type.equals("ssh-rsa")) {
			BigInteger exponent = new BigInteger(reader.readByteString());
			publicKey = KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(new BigInteger(reader.readByteString()), exponent));
			keyType = 1;
		} else if (type.equals("ssh-dss")) {
			BigInteger p = new BigInteger(reader.readByteString());
			BigInteger q = new BigInteger(reader.readByteString());
			BigInteger g = new BigInteger(reader.readByteString());
			publicKey = KeyFactory.getInstance("DSA").generatePublic(new DSAPublicKeySpec(new BigInteger(reader.readByteString()), p, q, g));
			keyType = 2;
		} else if (type.startsWith("ecdsa-sha2-")) {
			KeyExchangeParams key = new KeyExchangeParams();
			key.curve = EcCurves.fromName(reader.readString());
			key.setPublicPoint(reader.readByteString());
			publicKey = key.jdkPublicKey;
			keyType = 3;
		} else if (type.equals("ssh-ed25519")) {
			// RFC 8410's X.509 encoding of an Ed25519 key ends in its 32 bytes (RFC 8032)
			ByteInput x509 = new ByteInput(ByteArrays.fromHexString("302a300506032b6570032100"));
			x509.writeRaw(reader.readByteString());
			publicKey = new EdPublicKey((EdECPublicKey) KeyFactory.getInstance("Ed25519").generatePublic(new X509EncodedKeySpec(x509.toByteArray())));
			keyType = 4;
		} else {
			throw new BaseException(1030, "Unsupported host key type: " + type);
		}
	}

	/**
	 * OpenSSH's PROTOCOL.key: cipher and KDF names, KDF options, the number of keys (1), the public
	 * key blob, then two check ints, the key type and the private fields of that type.
	 */
	private void readOpenSshKey(ByteInput reader) throws Exception
	{
		String cipher = reader.readString();
		if (!cipher.equals("none")) {
			throw new BaseException(280, "Cannot read key: the OpenSSH key file is encrypted (" + cipher + "); only unencrypted keys are read.");
		}
		reader.readString();
		reader.readByteString();
		reader.readInt();
		readBlob(reader.readByteString());
		ByteInput secret = new ByteInput(reader.readByteString());
		secret.skip(8);
		secret.readString();
		if (keyType == 1) {
			BigInteger n = new BigInteger(1, secret.readByteString());
			BigInteger e = new BigInteger(1, secret.readByteString());
			BigInteger d = new BigInteger(1, secret.readByteString());
			BigInteger qInverse = new BigInteger(1, secret.readByteString());
			BigInteger p = new BigInteger(1, secret.readByteString());
			BigInteger q = new BigInteger(1, secret.readByteString());
			privateKey = KeyFactory.getInstance("RSA").generatePrivate(new RSAPrivateCrtKeySpec(n, e, d, p, q,
					d.mod(p.subtract(BigInteger.ONE)), d.mod(q.subtract(BigInteger.ONE)), qInverse));
		} else if (keyType == 3) {
			// the curve name and the public point come again before the private value
			secret.readString();
			secret.readByteString();
			privateKey = KeyFactory.getInstance("EC").generatePrivate(new ECPrivateKeySpec(new BigInteger(1, secret.readByteString()),
					((ECPublicKey) publicKey).getParams()));
		} else if (keyType == 4) {
			// the public key again, then the 32-byte seed followed by the public key
			secret.readByteString();
			privateKey = new EdPrivateKey((EdECPrivateKey) KeyFactory.getInstance("Ed25519").generatePrivate(
					new EdECPrivateKeySpec(NamedParameterSpec.ED25519, Util.copyOf(secret.readByteString(), 0, 32))));
		}
	}

	private static int typeOf(String algorithm)
	{
		return algorithm.equals("RSA") ? 1 : algorithm.equals("DSA") ? 2 : algorithm.equals("EC") ? 3 : 4;
	}

	public int getKeyType()
	{
		return keyType;
	}

	public boolean hasPrivateKey()
	{
		return privateKey != null;
	}

	public PrivateKey getPrivateKey()
	{
		return privateKey;
	}

	public PublicKey getPublicKey()
	{
		return publicKey;
	}

	public byte[] getEncoded()
	{
		return blob;
	}

	public boolean isPlainKey()
	{
		return certificate == null;
	}

	public String getCertIssuer()
	{
		return certificate == null ? "" : certificate.getIssuerX500Principal().getName();
	}

	public String getCertSubject()
	{
		return certificate == null ? "" : certificate.getSubjectX500Principal().getName();
	}

	X509Certificate getCertificate()
	{
		return certificate;
	}

	/**
	 * The fingerprint as ssh-keygen -l prints it: "SHA256:" and unpadded base64 of the hash of the
	 * key blob, or "MD5:" and hex pairs joined by colons.
	 */
	public String getFingerprint(String algorithm)
	{
		try {
			String name = algorithm.toUpperCase().replace("-", "");
			byte[] hash = MessageDigest.getInstance(name.startsWith("SHA") ? "SHA-" + name.substring(3) : name).digest(blob);
			if (name.equals("MD5")) {
				return "MD5:" + ByteArrays.toHex(hash).toLowerCase().replaceAll("(..)(?!$)", "$1:");
			}
			return name + ":" + Base64.getEncoder().withoutPadding().encodeToString(hash);
		} catch (Exception e) {
			throw new BaseException(e, 1030, "Unsupported fingerprint hash: " + algorithm);
		}
	}
}
