/*
 * Serves one OData request against the CSV file. execute loads every line, works out the method,
 * the key and the filter, and then appends, rewrites, deletes or collects rows. Any change is
 * saved by rewriting the whole file, and a read publishes one row for each matching line after
 * paging. keyOf, matches and bodyOf parse the path key, the $filter text and the request body, and
 * publish turns a row into output properties.
 */
package CaltaRia;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The rows of an OData table kept in a CSV file beside the script that calls it (people.rsd reads
 * people.csv: a header line of column names, then one line a row; values without commas). It
 * answers the request ODataService forwards: GET with the key of odata:navigation, $filter
 * (name eq|ne|gt|ge|lt|le value, joined by and), $count, $skip, $top; POST adds the row of the
 * JSON or Atom body (refused when its key is there), PUT/PATCH/MERGE change the row of the key,
 * DELETE removes it.
 */
public class CsvTableOperation implements FileOperation
{
	/**
	 * A condition is a word-character column, an operator, and then either a quoted value, in
	 * which '' stands for one quote, or a run of non-space characters.
	 */
	private static final Pattern CONDITION = Pattern.compile("\\s*(\\w+)\\s+(eq|ne|gt|ge|lt|le)\\s+('(?:[^']|'')*'|[^\\s]+)\\s*", Pattern.CASE_INSENSITIVE);
	private static final Pattern JSON_PAIR = Pattern.compile("\"([^\"]+)\"\\s*:\\s*(\"((?:[^\"\\\\]|\\\\.)*)\"|[^,}\\s]+)");
	private static final Pattern ATOM_PROPERTY = Pattern.compile("<d:(\\w+)(?:\\s[^>]*?)?(?:/>|>([^<]*)</d:\\1>)");

	public String getDescription()
	{
		return "<rsb:info desc='The rows of an OData table in a CSV file beside the script.'/>";
	}

	public void execute(ProcessContext ctx) throws ExecException
	{
		ScriptContext context = ((ScriptOperations) ctx).getSession();
		ItemNode params = ((LogRequestCallback) ctx.getReadItem()).getNode();
		// Only the last extension is replaced by .csv, so /scripts/people.rsd reads
		// /scripts/people.csv.
		File file = new File(context.getRequestPath().replaceFirst("\\.\\w+$", "") + ".csv");
		List<String> lines;
		try {
			lines = new ArrayList<String>(Files.readAllLines(file.toPath(), StandardCharsets.UTF_8));
		} catch (IOException e) {
			throw new FeedException("rsb:csv", "Could not read " + file + ": " + e.getMessage(), e);
		}
		// The limit of -1 keeps trailing empty fields, so a line that ends in a comma still has a
		// value for its last column.
		String[] columns = lines.get(0).split(",", -1);
		String method = Platform.nullToEmpty(params.getValue("data:httpmethod")).toLowerCase();
		Map<String, String> key = keyOf(params, columns);
		if (method.equals("post")) {
			Map<String, String> body = bodyOf(params);
			for (int n = 1; n < lines.size(); n++) {
				// Duplicates are found by comparing only the first column, which is taken as the
				// key column here.
				if (lines.get(n).split(",", -1)[0].equals(body.get(columns[0]))) {
					throw new FeedException("rsb:dataservices", "An entity with the key '" + body.get(columns[0]) + "' already exists.");
				}
			}
			StringBuilder line = new StringBuilder();
			for (int i = 0; i < columns.length; i++) {
				line.append(i > 0 ? "," : "").append(Platform.nullToEmpty(body.get(columns[i])));
			}
			lines.add(line.toString());
			write(file, lines);
			publish(ctx, columns, line.toString().split(",", -1));
			return;
		}
		boolean found = false;
		List<String[]> rows = new ArrayList<String[]>();
		for (int n = 1; n < lines.size(); n++) {
			String[] row = lines.get(n).split(",", -1);
			// a change or a delete takes the row of a key, never the whole table
			if (lines.get(n).length() == 0 || !matches(row, columns, key, params.getValue("odata:filter")) || key.isEmpty() && !method.equals("get") && !method.equals("")) {
				continue;
			}
			found = true;
			if (method.equals("delete")) {
				// Decrementing n keeps the loop on the line that has just moved into this index.
				lines.remove(n--);
			} else if (method.equals("put") || method.equals("patch") || method.equals("merge")) {
				Map<String, String> body = bodyOf(params);
				for (int i = 0; i < columns.length && i < row.length; i++) {
					if (body.containsKey(columns[i])) {
						row[i] = body.get(columns[i]);
					} else if (method.equals("put") && key.get(columns[i]) == null) {
						row[i] = "";
					}
				}
				lines.set(n, String.join(",", row));
			} else {
				rows.add(row);
			}
		}
		// Every change ends here; a GET whose key matched nothing also comes here and gets a 404
		// instead of an empty feed.
		if (!method.equals("get") && !method.equals("") || !found && !key.isEmpty()) {
			if (!found) {
				// The status is set on the current web request before the error is thrown.
				ContextHolder.current().getResponse().setStatus(404);
				throw new FeedException("rsb:dataservices", "Resource not found for the segment '" + params.getValue("odata:navigation") + "'.");
			}
			write(file, lines);
			return;
		}
		if (Platform.toBoolean(params.getValue("odata:countonly"), false)) {
			ctx.setProperty("count", "" + rows.size());
			ctx.publishFeed();
			return;
		}
		// the count goes to the parameters of the request, where the formatter reads it
		for (ScriptContext c = context; c != null; c = c.parent) {
			c.getParams().setValue("odata:return_count", "" + rows.size());
		}
		int skip = Math.max(0, Platform.toInt(params.getValue("odata:skip"), 0));
		int top = Platform.toInt(params.getValue("odata:top"), -1);
		// With skip 2 and top 3, rows 2, 3 and 4 are published; a top below 0 means no limit.
		for (int n = skip; n < rows.size() && (top < 0 || n < skip + top); n++) {
			publish(ctx, columns, rows.get(n));
		}
	}

	private static void publish(ProcessContext ctx, String[] columns, String[] row) throws ExecException
	{
		for (int i = 0; i < columns.length && i < row.length; i++) {
			ctx.setProperty(columns[i], row[i]);
		}
		ctx.publishFeed();
	}

	private static void write(File file, List<String> lines) throws ExecException
	{
		try {
			Files.write(file.toPath(), lines, StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new FeedException("rsb:csv", "Could not write " + file + ": " + e.getMessage(), e);
		}
	}

	/** The key of the request's first path segment: Table(1) names the first key column. */
	private static Map<String, String> keyOf(ItemNode params, String[] columns) throws ExecException
	{
		Map<String, String> key = new LinkedHashMap<String, String>();
		String navigation = Platform.nullToEmpty(params.getValue("odata:navigation")).replaceFirst("^/+", "");
		int slash = navigation.indexOf('/');
		ItemNode args = new ItemNode("pathinfo_item");
		if (StringUtil.parseItemRefsAreFunctions(slash < 0 ? navigation : navigation.substring(0, slash), args)) {
			for (String name : args.getNames("*", false)) {
				// Surrounding quotes are removed, so People('abc') gives the key abc.
				String value = args.getValue(name).replaceFirst("^'(.*)'$", "$1");
				// An unnamed argument, as in People(1), is stored under odata:key when that is
				// set, and otherwise under the first column.
				key.put(name.equals("_defaultVALUE") ? Platform.orDefault(params.getValue("odata:key"), columns[0]) : name, value);
			}
		}
		return key;
	}

	private static boolean matches(String[] row, String[] columns, Map<String, String> key, String filter)
	{
		for (int i = 0; i < columns.length && i < row.length; i++) {
			if (key.containsKey(columns[i]) && !key.get(columns[i]).equals(row[i])) {
				return false;
			}
		}
		if (Platform.isBlank(filter)) {
			return true;
		}
		for (String condition : filter.split("(?i)\\s+and\\s+")) {
			Matcher m = CONDITION.matcher(condition);
			if (!m.matches()) {
				return false;
			}
			int column = java.util.Arrays.asList(columns).indexOf(m.group(1));
			// A quoted value loses its outer quotes and doubled quotes collapse to one, so
			// 'O''Brien' is compared as O'Brien.
			String value = m.group(3).startsWith("'") ? m.group(3).substring(1, m.group(3).length() - 1).replace("''", "'") : m.group(3);
			// A condition that names an unknown column rejects the row.
			if (column < 0 || column >= row.length) {
				return false;
			}
			int order;
			try {
				// When both sides parse as numbers they are compared as numbers, so 10 gt 9 holds;
				// otherwise they are compared as strings, where 10 sorts before 9.
				order = Double.compare(Double.parseDouble(row[column]), Double.parseDouble(value));
			} catch (NumberFormatException e) {
				order = row[column].compareTo(value);
			}
			String op = m.group(2).toLowerCase();
			boolean ok = op.equals("eq") ? order == 0 : op.equals("ne") ? order != 0 : op.equals("gt") ? order > 0
				: op.equals("ge") ? order >= 0 : op.equals("lt") ? order < 0 : order <= 0;
			if (!ok) {
				return false;
			}
		}
		return true;
	}

	/** The name/value pairs of the body: a flat JSON object, or the d: properties of an Atom entry. */
	private static Map<String, String> bodyOf(ItemNode params)
	{
		Map<String, String> values = new LinkedHashMap<String, String>();
		for (Matcher m = JSON_PAIR.matcher(Platform.nullToEmpty(params.getValue("json:postdata"))); m.find();) {
			// Quoted JSON values have their escaped quotes and backslashes undone; bare values are
			// taken as written, except that null becomes an empty string.
			values.put(m.group(1), m.group(3) != null ? m.group(3).replace("\\\"", "\"").replace("\\\\", "\\") : m.group(2).equals("null") ? "" : m.group(2));
		}
		for (Matcher m = ATOM_PROPERTY.matcher(Platform.nullToEmpty(params.getValue("atom:postdata"))); m.find();) {
			// Atom values replace JSON values of the same name; &amp; is decoded last, so &amp;lt;
			// ends up as the text &lt;.
			values.put(m.group(1), Platform.nullToEmpty(m.group(2)).replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'").replace("&amp;", "&"));
		}
		return values;
	}
}
