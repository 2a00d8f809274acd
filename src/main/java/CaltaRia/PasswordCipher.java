/*
 * Encrypts and decrypts text under a fixed string key: the text becomes bytes before
 * Crypto.encrypt, and the result of Crypto.decrypt is turned back into text.
 */
package CaltaRia;

class PasswordCipher extends BaseCipher
{
	public static final String TYPE_NAME = "PASSWORD";

	private final String key;

	public PasswordCipher(String key)
	{
		this.key = key;
	}

	public static PasswordCipher create(String key) throws Exception
	{
		return new PasswordCipher(key);
	}

	@Override
	public void resetCipher()
	{
		// No per-use state is kept, so reset has nothing to do.
		return;
	}

	@Override
	public String getName()
	{
		return TYPE_NAME;
	}

	@Override
	public String encrypt(String data) throws Exception
	{
		return Crypto.encrypt(key, Platform.toBytes(data));
	}

	@Override
	public String decrypt(String data) throws Exception
	{
		return Platform.toText(Crypto.decrypt(key, data));
	}

}
