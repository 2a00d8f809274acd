/*
 * KeccakDigest set for 256-bit output with a 136-byte rate, reset at construction; clone copies
 * the running state into a new instance.
 */
package CaltaRia;

public class WideHashDigest extends KeccakDigest {
	public WideHashDigest() {
		this.outputBits = 256;
		this.rateBytes = 136;
		try {
			reset();
		} catch (Exception ignored) {
		}
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		WideHashDigest copy = new WideHashDigest();
		copyStateTo(copy);
		return copy;
	}
}
