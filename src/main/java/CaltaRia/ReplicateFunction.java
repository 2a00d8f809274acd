/*
 * Script function that repeats a text a parsed number of times.
 */
package CaltaRia;

/**
 * REPLICATE(text, count): the text repeated count times ("" for a count below 1).
 */
public class ReplicateFunction
{
	public String evaluate(String[] args) throws FeedException
	{
		if (args.length != 2) {
			throw new FeedException("REPLICATE", "Two parameters are required.");
		}
		int[] count = new int[1];
		if (!NumericArgs.parseInt(args[1], count)) {
			// If invalidInteger returns instead of throwing, count stays 0 and the result is
			// empty.
			NumericArgs.invalidInteger("REPLICATE", args[1]);
		}
		// For ("ab", "3") this gives "ababab".
		return count[0] < 1 ? "" : args[0].repeat(count[0]);
	}
}
