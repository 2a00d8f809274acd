/*
 * Describes an arithmetic range of sizes.
 */
package CaltaRia;

/**
 * Legal sizes in bits: from min to max in steps of skip.
 */
class KeySizes
{
	public final int min;
	public final int max;
	public final int skip;

	public KeySizes(int min, int max, int skip)
	{
		this.min = min;
		this.max = max;
		this.skip = skip;
	}

	public boolean allows(int size)
	{
		// Example: min 128, max 256 and skip 64 allow 128, 192 and 256, but not 160.
		return size >= min && size <= max && (size - min) % skip == 0;
	}
}
