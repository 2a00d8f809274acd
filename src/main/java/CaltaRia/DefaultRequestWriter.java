/*
 * Copies every parameter of a web request into the request's "_input" item, keeping all values of
 * repeated names.
 */
package CaltaRia;

/**
 * Copies the parameters of a web request into the _input item of a run: each name once, a
 * repeated one under "name#" too.
 */
public class DefaultRequestWriter
{
	public void write(RequestInfo request, ProcessUse use) throws ExecException
	{
		ItemNode input = request.getNode("_input");
		String[] names = use.getParameterNames();
		for (int i = 0; i < names.length; i++) {
			String[] values = use.getParameterValues(names[i]);
			// A name with no prefix is passed through Platform.qualifyName; a prefixed one is kept
			// as it is.
			String name = StringUtil.getPrefix(names[i]) == null ? Platform.qualifyName(names[i]) : names[i];
			for (int j = 0; j < values.length; j++) {
				// A name x with values a, b and c adds x=a, then x#=b and x#=c.
				input.addValue(j == 0 ? name : name + "#", values[j]);
			}
		}
	}
}
