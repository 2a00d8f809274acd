/*
 * Splits its "names" input on commas and, for each name, sets the row properties on the shared
 * context and calls publishFeed, so each call emits one row. With "fail" set, it throws a
 * FeedException with code "people" before the second row, so only the first row is published.
 */
package CaltaRia;

/**
 * A Java operation for the tests: one row per name of its "names" input (default "Ada,Alan"),
 * each with the greeting of its input; "fail" makes it fail after the first row.
 */
public class PeopleOperation implements FileOperation
{
	public void execute(ProcessContext context) throws ExecException
	{
		String names = context.getStringProperty("names");
		String[] list = (names == null ? "Ada,Alan" : names).split(",");
		for (int i = 0; i < list.length; i++) {
			// The check is made only at index 1, so a single-name list never fails.
			if (i == 1 && context.getStringProperty("fail") != null) {
				throw new FeedException("people", "failed at " + list[i]);
			}
			context.setProperty("name", list[i]);
			// Writes the greeting input back as a property of the row being built.
			context.setProperty("greeting", context.getStringProperty("greeting"));
			context.publishFeed();
		}
	}
}
