/*
 * Sha512Digest subclass with a 256-bit output and its own eight starting state words; clone builds
 * a fresh digest and copies the running state into it.
 */
package CaltaRia;

public class LongHashDigest extends Sha512Digest {
	public LongHashDigest() {
		this.outputBits = 256;
		try {
			initialize();
		} catch (Exception exception) {
		}
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		LongHashDigest result = new LongHashDigest();
		copyTo(result);
		return result;
	}

	@Override
	public void initialize() throws CryptoException {
		// The parent runs first, so these words overwrite its starting values.
		super.initialize();
		state[0] = 2463787394917988140L;
		state[1] = -6965556091613846334L;
		state[2] = 2563595384472711505L;
		state[3] = -7622211418569250115L;
		state[4] = -7626776825740460061L;
		state[5] = -4729309413028513390L;
		state[6] = 3098927326965381290L;
		state[7] = 1060366662362279074L;
	}
}
