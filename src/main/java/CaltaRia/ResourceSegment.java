/*
 * Collects one value from forwarded rows; name must be set before the call.
 */
package CaltaRia;

/**
 * Keeps the value of one field (or "count") of the rows a forwarded OData call returns: the
 * answer of /T(k)/Field, /T(k)/Field/$value and /T/$count.
 */
public class ResourceSegment implements RequestDispatcher
{
	public String name;
	public String value;

	public void onResult(InvokeParams row) throws ExecException
	{
		// Only the first non-null value is kept: a row without the field leaves value null, so a
		// later row can still supply it.
		if (value == null) {
			value = row.getValue(name);
		}
	}
}
