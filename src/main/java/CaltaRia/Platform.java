/*
 * Gathers static helpers used across the driver: case-ignoring compares, parsers that take a
 * default, a quote- and escape-aware splitter with joins, name and type normalizers, exception
 * text, UTF-8 and Base64 bytes, and path, file-URI and URL helpers. Most methods are one-line
 * aliases of a few core ones (equalsIgnoreCase, orDefault, toBoolean, split, errorMessage), so
 * changing a core method changes every alias that reaches it. The only state is constants and the
 * public numberFormat.
 */
package CaltaRia;

import java.io.File;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.NumberFormat;
import java.util.Base64;
import java.util.Locale;
import java.util.Vector;
import java.util.regex.Pattern;

/**
 * Static string and operating system helpers shared by every part. Compares are null-safe: null
 * equals only null, and a null argument never throws.
 */
public class Platform
{
    /**
     * Read once when the class loads: "\r\n" on Windows and "\n" on Linux and Mac.
     */
    public static final String NEWLINE = System.getProperty("line.separator");

    /**
     * Reads a leading number with '.' as the decimal point, so "1.0;" gives 1.0.
     */
    public static NumberFormat numberFormat = NumberFormat.getInstance(Locale.US);

    /**
     * Used by splitEscaped when no separators are given. There only the local reference is
     * reassigned, so this array is never changed.
     */
    private static final char[] DEFAULT_SEPARATORS = { ',' };

    /**
     * The operating system family: "Windows", "Mac" or, for Linux and every other system, "Unix".
     */
    public static String getOsName()
    {
        // A missing os.name gives "", which falls through to "Unix". The prefix tests are
        // case-sensitive: "Windows 11" gives "Windows", "Mac OS X" gives "Mac" and "Linux" gives
        // "Unix".
        String os = System.getProperty("os.name", "");
        if (os.startsWith("Windows"))
            return "Windows";
        if (os.startsWith("Mac"))
            return "Mac";
        return "Unix";
    }

    /**
     * Both aliases read the system property again on each call, and nothing is cached.
     */
    public static String getOperatingSystem() { return getOsName(); }
    public static String getPlatformName() { return getOsName(); }

    // ---- empty tests ----

    /**
     * An attribute name without a prefix gets the engine's own ("name" is "rsb:name").
     */
    public static String qualifyName(String name)
    {
        // A colon anywhere counts as a prefix, so "a:b" is kept as given. Null stays null and ""
        // becomes "rsb:".
        return name == null || name.indexOf(':') >= 0 ? name : "rsb:" + name;
    }

    public static boolean isNullOrEmpty(String s)
    {
        // No trimming is done, so " " is not empty here, unlike in isBlank.
        return s == null || s.length() == 0;
    }

    public static boolean isEmpty(String s) { return isNullOrEmpty(s); }

    /**
     * Also true for a string of whitespace only.
     */
    public static boolean isBlank(String s)
    {
        // String.trim removes characters up to U+0020, so tabs and newlines count as blank but a
        // non-breaking space (U+00A0) does not.
        return s == null || s.trim().length() == 0;
    }

    /**
     * A setting that is unset or blank is switched off.
     */
    public static boolean isDisabled(String s) { return isBlank(s); }

    // ---- compares ----

    public static boolean equalsIgnoreCase(String s1, String s2)
    {
        // A null s1 equals only a null s2. A null s2 with a non-null s1 gives false from
        // String.equalsIgnoreCase.
        return s1 == null ? s2 == null : s1.equalsIgnoreCase(s2);
    }

    /**
     * Every alias down to matches ignores case, isEqual and matches included. Exact compares go
     * through matchesKey with ignoreCase false.
     */
    public static boolean textEquals(String s1, String s2) { return equalsIgnoreCase(s1, s2); }
    public static boolean namesEqual(String s1, String s2) { return equalsIgnoreCase(s1, s2); }
    public static boolean isEqualIgnoreCase(String s1, String s2) { return equalsIgnoreCase(s1, s2); }
    public static boolean isEqual(String s1, String s2) { return equalsIgnoreCase(s1, s2); }
    public static boolean sameName(String s1, String s2) { return equalsIgnoreCase(s1, s2); }
    public static boolean equalsText(String s1, String s2) { return equalsIgnoreCase(s1, s2); }
    public static boolean sameText(String s1, String s2) { return equalsIgnoreCase(s1, s2); }
    public static boolean namesMatch(String s1, String s2) { return equalsIgnoreCase(s1, s2); }
    public static boolean isSameValue(String s1, String s2) { return equalsIgnoreCase(s1, s2); }
    public static boolean matches(String s1, String s2) { return equalsIgnoreCase(s1, s2); }

    public static boolean matchesKey(String s1, String s2, boolean ignoreCase)
    {
        // The exact branch keeps the same rule that null equals only null.
        return ignoreCase ? equalsIgnoreCase(s1, s2) : (s1 == null ? s2 == null : s1.equals(s2));
    }

    /**
     * True when text holds part. Null on either side gives false.
     */
    public static boolean contains(String text, String part, boolean ignoreCase)
    {
        // This check comes first so neither side is dereferenced when null. An empty part is found
        // in any non-null text.
        if (text == null || part == null)
            return false;
        // To ignore case, both sides are lower-cased before the search, so contains("ABC", "b",
        // true) is true.
        return ignoreCase ? text.toLowerCase().contains(part.toLowerCase()) : text.contains(part);
    }

    /**
     * The first argument is looked for in the second: contains("Unix", getOsName()).
     */
    public static boolean contains(String part, String text)
    {
        // The arguments swap here: part comes first and text second. Case is always ignored, so
        // contains("unix", "Unix") is true.
        return contains(text, part, true);
    }

    // ---- pattern matches ----

    /**
     * Glob match of text against pattern ('*', '?', [groups]); argument order as WildcardMatcher.
     */
    public static boolean matchesWildcard(String text, String pattern)
    {
        // Short-circuits so WildcardMatcher never receives null. The argument order is text, then
        // pattern.
        return text != null && pattern != null && WildcardMatcher.matches(text, pattern);
    }

    /**
     * True when text matches an entry of the list, ignoring case. A null list matches nothing.
     */
    public static boolean matchesAny(String text, String[] list)
    {
        // A null list ends the loop at once. Each entry is compared with matches, which ignores
        // case, and the first equal entry returns true.
        for (int i = 0; list != null && i < list.length; i++)
        {
            if (matches(text, list[i]))
                return true;
        }
        return false;
    }

    /**
     * SQL LIKE pattern of a metadata filter: '%' for any run, '_' for one character, ignoring case;
     * a backslash before either takes it as it stands.
     */
    public static boolean matchesPattern(String pattern, String value)
    {
        if (pattern == null || value == null)
            return false;
        // Rewrites LIKE syntax as glob syntax, so "Ord%" becomes "Ord*". The last two replaces
        // undo the rewrite after a backslash: "A\_B" first becomes "A\?B" and then "A\_B" again,
        // so the escaped character reaches WildcardMatcher in its LIKE form.
        return WildcardMatcher.matchesIgnoreCase(value, pattern.replace('%', '*').replace('_', '?').replace("\\?", "\\_").replace("\\*", "\\%"), true);
    }

    // ---- defaults ----

    /**
     * The value unless it is null or empty, else the default.
     */
    public static <T> T orDefault(T value, T defaultValue)
    {
        // Only an empty String counts as empty, since "".equals accepts any T. orDefault("", "x")
        // gives "x", orDefault(0, 5) gives 0, and a null default lets null through.
        return value == null || "".equals(value) ? defaultValue : value;
    }

    public static String valueOrDefault(String value, String defaultValue) { return orDefault(value, defaultValue); }
    public static String coalesce(String value, String defaultValue) { return orDefault(value, defaultValue); }
    public static String defaultIfEmpty(String value, String defaultValue) { return orDefault(value, defaultValue); }
    /**
     * Maps null to "" and returns every other string, "" included, as it is.
     */
    public static String nullToEmpty(String value) { return orDefault(value, ""); }

    // ---- parsing with a default ----

    /**
     * The default for null, empty or unparsable text.
     */
    public static int toInt(String s, int defaultValue)
    {
        try
        {
            // Trims before parsing, so " 42 " gives 42 and "+7" gives 7. "4.2" or an out-of-range
            // "3000000000" throws NumberFormatException and yields the default.
            return isBlank(s) ? defaultValue : Integer.parseInt(s.trim());
        }
        catch (NumberFormatException e)
        {
            return defaultValue;
        }
    }

    public static int parseIntOr(String s, int defaultValue) { return toInt(s, defaultValue); }
    public static int parseInt(String s, int defaultValue) { return toInt(s, defaultValue); }

    /**
     * "true", "yes", "y" and "1" give true, "false", "no", "n" and "0" false, ignoring case; any
     * other text, null included, gives the default.
     */
    public static boolean toBoolean(String s, boolean defaultValue)
    {
        // Trimmed and lower-cased first, so "Yes " is true. Words such as "on" or "off" fall
        // through to the default.
        String v = nullToEmpty(s).trim().toLowerCase();
        if (v.equals("true") || v.equals("yes") || v.equals("y") || v.equals("1"))
            return true;
        if (v.equals("false") || v.equals("no") || v.equals("n") || v.equals("0"))
            return false;
        return defaultValue;
    }

    public static boolean toBool(String s, boolean defaultValue) { return toBoolean(s, defaultValue); }
    public static boolean toBoolOrDefault(String s, boolean defaultValue) { return toBoolean(s, defaultValue); }
    public static boolean toFlag(String s, boolean defaultValue) { return toBoolean(s, defaultValue); }
    public static boolean parseBoolean(String s, boolean defaultValue) { return toBoolean(s, defaultValue); }
    public static boolean isTruthy(String s, boolean defaultValue) { return toBoolean(s, defaultValue); }

    /**
     * Reads the leading number of s with format; null or no number gives the default.
     */
    public static double parseDouble(String s, double defaultValue, NumberFormat format)
    {
        try
        {
            // NumberFormat.parse reads from the start and stops at the first character it can't
            // use, so "12abc" gives 12.0. Text with no leading number throws, and the catch turns
            // that into the default. Blank text returns before format is used.
            return isBlank(s) ? defaultValue : format.parse(s.trim()).doubleValue();
        }
        catch (Exception e)
        {
            return defaultValue;
        }
    }

    /**
     * Digits only, with an optional leading '-'.
     */
    public static boolean isNumeric(String s)
    {
        // The whole trimmed text must match, so " -12 " passes while "+5", "1.5" and "" fail.
        // Length isn't limited, so "99999999999" passes here although toInt gives its default for
        // it.
        return s != null && s.trim().matches("-?[0-9]+");
    }

    public static String intToString(int value)
    {
        return String.valueOf(value);
    }

    /**
     * An OData relationship multiplicity: 1 for "1" and "0..1" (one entity), -1 for many ("*").
     */
    public static int toMultiplicity(String type)
    {
        String t = nullToEmpty(type).trim();
        // Any other text, including null, "0" and "0..*", gives -1.
        return t.equals("1") || t.equals("0..1") ? 1 : -1;
    }

    // ---- split and join ----

    /**
     * Splits text at any of the separators (',' when none are given). trim trims each token,
     * quotes keeps a double-quoted run whole and drops its quotes, skipEmpty drops empty tokens and
     * escapes takes the character after a backslash literally. Null text gives no tokens.
     */
    public static String[] splitEscaped(String text, boolean trim, char[] separators, boolean quotes, boolean skipEmpty, boolean escapes)
    {
        Vector tokens = new Vector();
        // Null returns an empty array, while "" gives one empty token unless skipEmpty drops it.
        if (text == null)
            return new String[0];
        // Reassigns only the parameter and leaves DEFAULT_SEPARATORS unchanged.
        if (separators == null || separators.length == 0)
            separators = DEFAULT_SEPARATORS;
        StringBuffer token = new StringBuffer();
        // Toggled by each unescaped double quote anywhere in a token, not only at its start, so
        // a"b,c"d gives the single token ab,cd. An unclosed quote runs to the end of the text.
        boolean quoted = false;
        // Runs one step past the end so the final token is flushed by the same code as the others.
        for (int i = 0; i <= text.length(); i++)
        {
            // 0 is only a placeholder for the step past the end. That step is caught by the i ==
            // text.length() test before c is looked at.
            char c = i < text.length() ? text.charAt(i) : 0;
            // Separators count only outside quotes. Inside a token the escape test comes before
            // the quote test, so \" and \, become plain characters, and a backslash as the last
            // character has nothing after it and is kept. With trim, quotes and escapes, a, "b,c"
            // ,\,d gives a, then b,c, then ,d.
            if (i == text.length() || (!quoted && new String(separators).indexOf(c) >= 0))
            {
                String s = trim ? token.toString().trim() : token.toString();
                // Trimming happens before the empty check, so with both trim and skipEmpty a token
                // of spaces is dropped.
                if (!skipEmpty || s.length() > 0)
                    tokens.add(s);
                token.setLength(0);
            }
            else if (escapes && c == '\\' && i + 1 < text.length())
                token.append(text.charAt(++i));
            else if (quotes && c == '"')
                quoted = !quoted;
            else
                token.append(c);
        }
        return (String[]) tokens.toArray(new String[0]);
    }

    public static String[] split(String text, boolean trim, char[] separators, boolean quotes, boolean skipEmpty)
    {
        // Escapes are off, so a backslash is an ordinary character on this path.
        return splitEscaped(text, trim, separators, quotes, skipEmpty, false);
    }

    public static String[] splitWithOptions(String text, boolean trim, char[] separators, boolean quotes, boolean skipEmpty)
    {
        return split(text, trim, separators, quotes, skipEmpty);
    }

    public static String[] splitWithOptions(String text, boolean trim, char separator, boolean quotes, boolean skipEmpty)
    {
        return split(text, trim, new char[] { separator }, quotes, skipEmpty);
    }

    /**
     * Splits at any character of separators and drops empty tokens: "/a/b" gives "a", "b".
     */
    public static String[] split(String text, boolean trim, String separators)
    {
        // Quotes are off, empty tokens are dropped and trim is as given, so "/a//b/" split at '/'
        // gives a and b.
        return split(text, trim, separators.toCharArray(), false, true);
    }

    public static String[] split(String text, boolean trim, char separator) { return split(text, trim, String.valueOf(separator)); }
    public static String[] splitWith(String text, boolean trim, char separator) { return split(text, trim, separator); }
    public static String[] splitList(String text, boolean trim) { return split(text, trim, ","); }
    /**
     * splitBy always trims, and splitList always splits at ','.
     */
    public static String[] splitBy(String text, String separators) { return split(text, true, separators); }

    /**
     * Trims each token and keeps the empty ones, so "fe80::1" gives three tokens at ':'.
     */
    public static String[] split(String text, char separator)
    {
        // Unlike split(text, trim, separator), which drops empty tokens, this overload keeps them,
        // so "a,,b" gives a, "" and b.
        return split(text, true, new char[] { separator }, false, false);
    }

    public static String join(String separator, String[] items, boolean skipEmpty)
    {
        Vector list = new Vector();
        // Null entries are kept here and written as "" by the join.
        for (int i = 0; i < items.length; i++)
            list.add(items[i]);
        return join(list, separator, skipEmpty);
    }

    /**
     * Joins the items with separator; an item that is itself a Vector is joined in its place, and
     * null is written as "". skipEmpty leaves out empty items.
     */
    public static String join(Vector items, String separator, boolean skipEmpty)
    {
        StringBuffer sb = new StringBuffer();
        boolean first = true;
        for (int i = 0; i < items.size(); i++)
        {
            Object item = items.get(i);
            // A nested Vector is joined with the same separator and skipEmpty and then counts as
            // one item. Joining a, [b, c] and null with "," gives "a,b,c,", and with skipEmpty
            // gives "a,b,c".
            String s = item instanceof Vector ? join((Vector) item, separator, skipEmpty) : item == null ? "" : item.toString();
            if (skipEmpty && s.length() == 0)
                continue;
            // The separator goes only between items actually written, so skipped items never leave
            // doubled separators.
            if (!first)
                sb.append(separator);
            sb.append(s);
            first = false;
        }
        return sb.toString();
    }

    // ---- names and case ----

    public static String lowerCase(String s)
    {
        // Null passes through as null, unlike normalize, which maps it to "".
        return s == null ? null : s.toLowerCase();
    }

    public static String upperCase(String s)
    {
        return s == null ? null : s.toUpperCase();
    }

    /**
     * Trims the key, and lower-cases it when ignoreCase is set, so "Key " and "key" share an entry.
     */
    public static String normalizeKey(String key, boolean ignoreCase)
    {
        // " Key " with ignoreCase gives "key", and null gives "".
        String k = nullToEmpty(key).trim();
        return ignoreCase ? k.toLowerCase() : k;
    }

    /**
     * Trimmed text; null gives "".
     */
    public static String normalize(String s)
    {
        return nullToEmpty(s).trim();
    }

    /**
     * A name without surrounding whitespace, brackets or double quotes: " [Orders] " gives
     * "Orders". Null gives null.
     */
    public static String normalizeName(String name)
    {
        if (name == null)
            return null;
        String n = name.trim();
        // Only one layer comes off and inner spaces stay, so "[[a]]" gives "[a]" and "[ a ]" gives
        // " a ". Mismatched ends are left as they are. length > 1 keeps a lone double quote, which
        // both starts and ends the string, from being cut.
        if (n.length() > 1 && ((n.charAt(0) == '[' && n.endsWith("]")) || (n.charAt(0) == '"' && n.endsWith("\""))))
            n = n.substring(1, n.length() - 1);
        return n;
    }

    public static void normalizeName(String name, StringBuilder target)
    {
        // A null name appends nothing.
        target.append(nullToEmpty(normalizeName(name)));
    }

    public static String normalizeMethod(String method)
    {
        // " get " gives "GET", and null gives "".
        return nullToEmpty(method).trim().toUpperCase();
    }

    /**
     * Lower case without the "Edm." namespace: "Edm.Int32" gives "int32".
     */
    public static String normalizeTypeName(String typeName)
    {
        String t = nullToEmpty(typeName).trim().toLowerCase();
        // Only the Edm namespace is removed, so "Custom.Type" gives "custom.type"; null gives "".
        return t.startsWith("edm.") ? t.substring(4) : t;
    }

    /**
     * The file stem of a table: its name, trimmed.
     */
    public static String toName(String tableName)
    {
        return normalize(tableName);
    }

    /**
     * Key values as the text of an XML title element, escaped.
     */
    public static String formatTitle(String text)
    {
        // & is replaced first so the & of the &lt; and &gt; added afterwards isn't escaped again:
        // "a<b&c" gives "a&lt;b&amp;c". Quotes are left as they are.
        return nullToEmpty(text).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /**
     * The script name of a formatter or function: its class name without the "Formatter" or
     * "Function" ending, in lower case. AlphanumericFormatter gives "alphanumeric".
     */
    public static String formatterName(Object formatter)
    {
        // The $ anchor removes only one final ending, once, so "FormatterFunction" loses
        // "Function" and gives "formatter".
        return formatter.getClass().getSimpleName().replaceAll("(Formatter|Function)$", "").toLowerCase();
    }

    public static String nameOf(Object formatter) { return formatterName(formatter); }

    /**
     * Replaces {0}, {1}, ... with the arguments as they are; quotes are kept, unlike MessageFormat.
     */
    public static String formatMessage(String pattern, String[] args)
    {
        String s = pattern;
        // Placeholders are replaced in index order, every occurrence at each pass, so text
        // inserted for {0} can be replaced by a later pass: "{0}" with "{1}" and "x" gives "x".
        // Extra arguments are ignored, unmatched placeholders stay, and a null argument writes "".
        for (int i = 0; args != null && i < args.length; i++)
            s = s.replace("{" + i + "}", nullToEmpty(args[i]));
        return s;
    }

    public static String escapeRegex(String s)
    {
        // Pattern.quote wraps the text in \Q...\E so regex characters in it match literally.
        return Pattern.quote(s);
    }

    public static boolean isSpecialTable(String name)
    {
        // The constant comes first, so a null name gives false.
        return equalsIgnoreCase("DUAL", name);
    }

    // ---- exception text ----

    /**
     * The exception's own message, or its class and message when it has none.
     */
    public static String errorMessage(Exception e)
    {
        // When SqlError.messageOf gives null or "", the fallback e.toString() is the class name,
        // followed by ": " and the message when there is one.
        String message = SqlError.messageOf(e);
        return isNullOrEmpty(message) ? e.toString() : message;
    }

    public static String getMessage(Exception e) { return errorMessage(e); }
    public static String getErrorMessage(Exception e) { return errorMessage(e); }
    public static String formatException(Exception e) { return errorMessage(e); }
    public static String describe(Exception e) { return errorMessage(e); }

    // ---- bytes ----

    /**
     * UTF-8 bytes; toText reverses it. Null gives null.
     */
    public static byte[] toBytes(String s)
    {
        // The charset is fixed to UTF-8 rather than the platform default, so bytes round-trip
        // through toText on any system.
        return s == null ? null : s.getBytes(StandardCharsets.UTF_8);
    }

    public static byte[] toBinary(String s) { return toBytes(s); }

    public static String toText(byte[] data)
    {
        return data == null ? null : new String(data, StandardCharsets.UTF_8);
    }

    public static String encodeBase64(byte[] data)
    {
        // Uses the standard Base64 alphabet with '=' padding and no line breaks.
        return Base64.getEncoder().encodeToString(data);
    }

    // ---- paths and URLs ----

    /**
     * The extension of the last path segment with its dot (".rsd"), or "" when it has none.
     */
    public static String getExtension(String path)
    {
        String p = nullToEmpty(path);
        int dot = p.lastIndexOf('.');
        // The dot must come after the last '/' or '\': "a.b/c" gives "", "file.tar.gz" gives
        // ".gz", "dir/.profile" gives ".profile" and "name." gives ".". With no dot, -1 is never
        // greater than the separator index, which is at least -1, so the result is "".
        return dot > Math.max(p.lastIndexOf('/'), p.lastIndexOf('\\')) ? p.substring(dot) : "";
    }

    /**
     * A file: URI as a local path; anything else is returned as given.
     */
    public static String toLocalPath(String uri)
    {
        // The "file:" test ignores case, so "FILE:/x" is converted too.
        if (uri == null || !uri.regionMatches(true, 0, "file:", 0, 5))
            return uri;
        try
        {
            // A hierarchical file URI is decoded, so "file:/tmp/a%20b" gives "/tmp/a b". An opaque
            // or malformed one such as "file:data/x" makes URI or File throw, and the catch
            // returns the text after "file:", here "data/x".
            return new File(new URI(uri)).getPath();
        }
        catch (Exception e)
        {
            return uri.substring(5);
        }
    }

    public static String resolvePath(String path)
    {
        // A relative path is resolved against the working directory (user.dir), and the file need
        // not exist.
        return new File(path).getAbsolutePath();
    }

    /**
     * Splits a query string ("a=1&b=x%20y", a leading '?' allowed) into decoded keys and values; a
     * pair without '=' has the value "".
     */
    public static void parseQueryPairs(String query, Vector<String> keys, Vector<String> values)
    {
        // Only a leading '?' is removed. Pairs are split at '&' without trimming and empty pairs
        // are dropped, so "?a=1&&b" gives the pairs a=1 and b.
        String[] pairs = split(query == null ? "" : query.startsWith("?") ? query.substring(1) : query, false, "&");
        for (int i = 0; i < pairs.length; i++)
        {
            int eq = pairs[i].indexOf('=');
            // Only the first '=' splits a pair, so "k=a=b" has the value "a=b". Each pair adds one
            // key and one value, keeping both vectors aligned by index.
            keys.add(decode(eq < 0 ? pairs[i] : pairs[i].substring(0, eq)));
            values.add(eq < 0 ? "" : decode(pairs[i].substring(eq + 1)));
        }
    }

    private static String decode(String s)
    {
        try
        {
            // URLDecoder also turns '+' into a space. A malformed escape such as "%zz" throws
            // IllegalArgumentException, and the raw text is returned instead.
            return URLDecoder.decode(s, "UTF-8");
        }
        catch (Exception e)
        {
            return s;
        }
    }

    /**
     * A URL resolved against a base location; an absolute URL, or one with no base, stays as it is.
     */
    public static String resolveUrl(String url, String base)
    {
        // Backslashes become '/' only for the absolute test, which is true when the URL has a
        // scheme. An absolute URL is then returned unchanged, backslashes included.
        if (isNullOrEmpty(base) || url == null || java.net.URI.create(url.replace('\\', '/')).isAbsolute())
            return url;
        return java.net.URI.create(base.endsWith("/") ? base : base + "/").resolve(url.replace('\\', '/')).toString();
    }
}
