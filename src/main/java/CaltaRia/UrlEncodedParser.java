/*
 * Splits each non-empty piece of the body at its first '=' and decodes both halves with
 * Tokenizer.decode before adding the pair to the item. Whether the item already holds the name
 * decides whether the value goes under the name or under name#.
 */
package CaltaRia;

/**
 * Reads a form-encoded body ("a=1&b=2") into an item, a repeated name under "name#".
 */
public class UrlEncodedParser
{
	public void parse(ItemNode item, String body) throws ExecException
	{
		String[] pairs = body.split("&");
		for (int i = 0; i < pairs.length; i++) {
			// Empty pieces, as in "a=1&&b=2" or an empty body, are skipped.
			if (pairs[i].length() == 0) {
				continue;
			}
			// The limit of 2 keeps any later '=' in the value ("q=a=b" gives a=b), and a piece
			// with no '=' gets the empty string as its value.
			String[] pp = pairs[i].split("=", 2);
			String name = Platform.qualifyName(Tokenizer.decode(Tokenizer.URL, pp[0]));
			String value = pp.length > 1 ? Tokenizer.decode(Tokenizer.URL, pp[1]) : "";
			item.addValue(item.getValue(name, false) == null ? name : name + "#", value);
		}
	}
}
