/*
 * Static helpers for a scripting engine's runtime. They normalize and escape names and text, parse
 * item references and query strings, and resolve script paths against the request trace, the
 * context zone or a base path. They also pick a Resource implementation from a URL's scheme or
 * extension, read text files and class-path resources, derive hash keys, open a JDBC connection
 * through the naming environment or an environment variable, and compute CORS response headers.
 * Path helpers chain together: resolveOperation calls resolvePathWithBase and resolvePath, and
 * resolvePath in turn uses expandPath and getParentPath. Mutable static state used by the methods
 * includes debugEnabled, the two lazily compiled user-agent patterns and the databaseFailed latch.
 */
package CaltaRia;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.ProtectionDomain;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Pattern;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.sql.DataSource;

public class StringUtil
{
    /**
     * The STATE_ values are the states of parseItemRefCore: START before any colon, NAMESPACE
     * after the first colon, VERSION after '#', and AT for a reference whose first char is '@'.
     */
    static int STATE_VERSION   = 2;
    static int STATE_NAMESPACE = 1;
    static int STATE_AT = 3;

    public final static String OPERATION_NAME = "RSBOperation";
    /**
     * getAppConnection uses this key twice: as the name looked up under "jdbc/" in the naming
     * environment, and as the environment variable that may hold a JDBC URL.
     */
    public final static String DATABASE_KEY = "APP_DB";

    static int STATE_START     = 0;
    /**
     * Format selectors for formatQualifiedName; any other value makes it return null.
     */
    static int FORMAT_OPS   = 0;
    static int FORMAT_COLON = 1;
    public static final int INVALID_INDEX = -1;
    public static final int ONE  = 1;
    public static final int ZERO = 0;

    /**
     * Gates writeDebugLog; while it is false, nothing is written.
     */
    public static boolean debugEnabled = false;
    static Hashtable sessionCache = new Hashtable();
    static Vector pendingList = new Vector();

    public static boolean isEmpty(String s)
    {
        return (s == null || s.length()==0);
    }

    public static boolean isEqualIgnoreCase(String s1, String s2)
    {
        // Two nulls compare equal; a null and a non-null do not, in either order, because
        // equalsIgnoreCase returns false for a null argument.
        if (s1 == null)
        {
            return (s2 == null);
        }
        return s1.equalsIgnoreCase(s2);
    }

    public static boolean isSameName(String s1, String s2)
    {
        return Platform.matches(s1, s2);
    }

    public static String normalizeKey(String s)
    {
        return Platform.lowerCase(s);
    }

    public static String normalizeText(String s)
    {
        return Platform.upperCase(s);
    }

    public static String toOpsName(String itemName)
    {
        return formatQualifiedName(itemName, FORMAT_OPS);
    }

    public static String toColonName(String itemName)
    {
        return formatQualifiedName(itemName, FORMAT_COLON);
    }

    static String formatQualifiedName(String itemName, int formatType)
    {
        // Null comes back for empty input, for names containing a dot, for names that start with
        // an uppercase letter or contain none, and for a format other than the two constants.
        if ((itemName == null) || itemName.length() == 0)
        {
            return null;
        }

        int pos = itemName.lastIndexOf('.');
        char[] itemArray = itemName.toCharArray ();

        // A name qualifies only when it has no dot and its first char lies outside 'A'..'Z'; the
        // loop then finds the first uppercase letter, which splits the prefix from the rest.
        if (pos == INVALID_INDEX && (itemArray [0] < 'A' || itemArray [0] > 'Z'))
        {

            int firstUpperCaseCharIndex = INVALID_INDEX;

            for (int i=0; i < itemArray.length; i++)
            {
                if (itemArray [i] >= 'A' && itemArray [i] <= 'Z')
                {
                    firstUpperCaseCharIndex = i;
                    break;
                }
            }

            // For "myItemName" the first uppercase letter is at index 2, so the prefix is "My"
            // after the in-place change below and the rest is "ItemName". FORMAT_OPS gives
            // normalizeKey("My") + "ops.ItemName", and FORMAT_COLON gives normalizeKey("My") + ":"
            // + normalizeKey("ItemName").
            if (firstUpperCaseCharIndex != INVALID_INDEX && firstUpperCaseCharIndex != 0)
            {
                // name is in camel case with a lower-case first letter (for example "myItemName")
                itemArray [0] -= 32; // upper-cases the first letter

                if (formatType == FORMAT_OPS)
                {
                    // return format is <prefix>ops.<rest>
                    return normalizeKey (new String (itemArray, 0, firstUpperCaseCharIndex)) +
                        "ops." + itemName.substring (firstUpperCaseCharIndex);
                }
                else if (formatType == FORMAT_COLON)
                {
                    // return format is <prefix>:<rest>
                    return normalizeKey (new String (itemArray, 0, firstUpperCaseCharIndex)) +
                        ":" + normalizeKey (itemName.substring (firstUpperCaseCharIndex));
                }
            }
        }

        return null;
    }

    public static String normalizeFormatterName(String name, int version)
    {
        // Starts from the input so that it comes back unchanged when neither rewrite below
        // applies.
        String normalizedFormatterName = name;
        String[] tokens = Platform.split(name, '.');
        // Only the second-to-last token is searched for "Ops". The text before it must be at least
        // two chars long and start with an uppercase letter; then its first letter is lowered and
        // the last token is appended. Tokens a, b, MyOps, Json give "myJson".
        if (tokens.length > 1)
        {
            int pos = tokens[tokens.length - 2].indexOf("Ops");
            if (pos != -1)
            {
                char [] substr = tokens[tokens.length - 2].substring(0, pos).toCharArray();
                if (substr.length > 1 && substr[0] >= 'A' && substr[0] <= 'Z')
                {
                    substr[0] += 32;
                    normalizedFormatterName = new String (substr) + tokens[tokens.length - 1];
                }
            }
        }
        // For versions 2 to 4, everything up to and including the fixed formatters package marker
        // is dropped and the rest is lowercased; other versions keep the result of the first step.
        if (version == 2 || version == 3 || version == 4)
        {
            int pos;
            if ((pos = normalizedFormatterName.indexOf("rssbus.formatters.")) != -1)
                normalizedFormatterName = normalizedFormatterName.substring(pos + "rssbus.formatters.".length()).toLowerCase();
        }
        return normalizedFormatterName;
    }

    public static String getClassName(FileOperation operation)
    {
        return operation.getClass().getName();
    }

    /**
     * state.user works as a tab-separated accumulator: each call appends a tab and the line. Calls
     * with "a" and then "b" on a null field give "\ta\tb". A null line or state leaves it
     * untouched.
     */
    public static void appendLine(String line, SessionState state)
    {
        if ((line == null) || (state == null))
        {
            return;
        }

        if (state.user == null)
        {
            state.user = "";
        }
        state.user += "\t" + line;
    }

    /**
     * A case-insensitive substring test over the accumulated text, so a line also matches when it
     * is only part of a stored entry: "ab" is found in "\tcab".
     */
    static boolean containsLine(String line, SessionState state)
    {
        if (line == null || state == null || state.user == null)
        {
            return false;
        }

        if (state.user.toLowerCase().indexOf(line.toLowerCase()) != -1)
        {
            return true;
        }

        return false;
    }

    /**
     * Puts escapeChar before each occurrence of escapeChar itself and before each char listed in
     * escapedChars. With escapedChars {':'} and escape char '\', "a:b\c" becomes "a\:b\\c".
     */
    static String escapeChars(String name, char[] escapedChars, char escapeChar)
    {
        String newName = "";

        for (int i = 0; i < name.length(); i++)
        {
            char ch = name.charAt(i);

            if (ch == escapeChar)
            {
                newName += escapeChar;
            }
            else
            {
                for (int j = 0; j < escapedChars.length; j++)
                {
                    if (ch == escapedChars[j])
                    {
                        newName += escapeChar;
                        break;
                    }
                }
            }

            newName += ch;
        }
        return newName;
    }

    /**
     * Escapes XML markup and writes every char above 0x7F as a decimal character reference. A
     * surrogate pair becomes one reference to the full code point; for example, U+1F600 gives
     * "&#128512;". A high surrogate with no valid low half is written as its own reference.
     */
    static String escapeXml(String value)
    {
        if (value == null)
        {
            return null;
        }

        StringBuffer buffer;
        char ch;
        buffer = new StringBuffer(value.length());

        for (int i = 0; i < value.length(); i++)
        {
            ch = value.charAt(i);
            // Chars from 0x80 to 0xFF are written as a single reference each, because the
            // surrogate-pair check starts at 0x100.
            if (ch > 0x7F)
            {
                if (ch >= 0x100 && i < (value.length() - 1))
                {
                    if (i < (value.length() - 1))
                    {
                        char lowByte = value.charAt(i + 1);
                        if(Character.isSurrogatePair(ch, lowByte))
                        {
                            buffer.append("&#" + Character.toCodePoint(ch, lowByte) + ";");
                            i++;// because we already took this char, let's not iterate on it.
                            continue;
                        }
                    }
                }
                buffer.append("&#" + (int) ch + ";");
            }
            else if (ch < 0x20 && (ch == 0x09 || ch == 0x0A || ch == 0x0D))
            {
                // Tab, LF and CR are kept literally; other control chars below 0x20 fall to the
                // switch default below and are appended unchanged as well.
                buffer.append(ch);
            }
            else
            {
                switch (ch)
                {
                case '<':
                    buffer.append("&lt;");
                    break;

                case '>':
                    buffer.append("&gt;");
                    break;

                case '&':
                    buffer.append("&amp;");
                    break;

                case '\'':
                    buffer.append("&apos;");
                    break;

                case '"':
                    buffer.append("&quot;");
                    break;

                default:
                    buffer.append(ch);
                    break;
                }
            }

        }

        return buffer.toString();
    }

    /**
     * Wraps the text in \Q...\E so that Pattern treats it literally. An embedded "\E" would end
     * the quote early, so each one closes the quote, is emitted as an escaped backslash plus E,
     * and the quote reopens: "a\Eb" becomes "\Qa\E\\E\Qb\E". Null and empty input come back
     * unchanged.
     */
    public static String quoteRegex(String s)
    {
        if (isEmpty(s))
        {
            return s;
        }

        if (s.indexOf("\\E") == -1)
        {
            return "\\Q" + s + "\\E";
        }

        // The capacity is a guess of twice the length; the buffer grows if the replacements need
        // more room.
        StringBuffer buffer = new StringBuffer(s.length() * 2);
        buffer.append("\\Q");

        int next = 0;
        int found = 0;

        while ((found = s.indexOf("\\E", next)) != -1)
        {
            buffer.append(s.substring(next, found));
            next = found + "\\E".length();
            buffer.append("\\E\\\\E\\Q");
        }

        buffer.append(s.substring(next, s.length()));
        buffer.append("\\E");
        return buffer.toString();
    }

    /**
     * Returns null when no ResourceRegistry instance exists, and otherwise whatever find gives for
     * the name.
     */
    public static String lookupResource(String name)
        throws ExecException
    {
        ResourceRegistry registry = ResourceRegistry.getInstance();
        if (registry == null)
        {
            return null;
        }

        return registry.find(name);
    }
    /**
     * Splits the path at the first '?', returns the part before it, and appends each query
     * parameter to parent under its decoded name plus "#". For "x.rsb?a=1&b" it appends a# = "1"
     * and b# = "" and returns "x.rsb". Parameters whose decoded name is empty are skipped. A path
     * without '?' comes back unchanged and parent is left untouched.
     */
    public static String parseQueryParams(String path, ItemNode parent)
    {
        String pathOnly = "";
        int queryStart = path.indexOf('?');
        if (queryStart != -1)
        {
            pathOnly = path.substring(0, queryStart);
            String params = path.substring(queryStart + 1);

            String[] parts = params.split("&");
            for (int i = 0; i < parts.length; i++)
            {
                // The limit of 2 keeps any further '=' inside the value, so "q=a=b" gives the
                // value "a=b".
                String[] pair = parts[i].split("=", 2);
                String name = Tokenizer.decode(3, pair[0]);
                String value = "";
                if (!name.equals(""))
                {
                    if (pair.length > 1)
                    {
                        value = Tokenizer.decodeValue(3, pair[1]);
                    }
                    parent.append(name+"#",value);
                }
            }
            return pathOnly;
        }

        return path;
    }

    /**
     * Fields come from a GregorianCalendar in the default time zone and are zero-padded to two
     * digits by padNumber. Calendar numbers months from 0, hence the +1, so a March date gives
     * "03". The suffix "Z" is appended as fixed text.
     */
    public static String currentIsoTimestamp()
    {
        String stamp = "";
        Date now = new Date();
        Calendar calendar = new GregorianCalendar();
        calendar.setTime(now);

        stamp += calendar.get(Calendar.YEAR) + "-";
        stamp += StringUtil.padNumber(calendar.get(Calendar.MONTH) + 1, 2) + "-";
        stamp += StringUtil.padNumber(calendar.get(Calendar.DAY_OF_MONTH), 2) + "T";
        stamp += StringUtil.padNumber(calendar.get(Calendar.HOUR_OF_DAY), 2) + ":";
        stamp += StringUtil.padNumber(calendar.get(Calendar.MINUTE), 2) + ":";
        stamp += StringUtil.padNumber(calendar.get(Calendar.SECOND), 2) + "Z";
        return stamp;
    }

    /**
     * Same layout as currentIsoTimestamp, built for an epoch time in milliseconds;
     * setFileProperties passes a file's lastModified value, which File reports as 0 for a file
     * that doesn't exist.
     */
    static String formatIsoTimestamp(long timeMillis)
    {
        String stamp = "";
        Date date = new Date(timeMillis);
        Calendar calendar = new GregorianCalendar();
        calendar.setTime(date);

        stamp += calendar.get(Calendar.YEAR) + "-";
        stamp += StringUtil.padNumber(calendar.get(Calendar.MONTH) + 1, 2) + "-";
        stamp += StringUtil.padNumber(calendar.get(Calendar.DAY_OF_MONTH), 2) + "T";
        stamp += StringUtil.padNumber(calendar.get(Calendar.HOUR_OF_DAY), 2) + ":";
        stamp += StringUtil.padNumber(calendar.get(Calendar.MINUTE), 2) + ":";
        stamp += StringUtil.padNumber(calendar.get(Calendar.SECOND), 2) + "Z";
        return stamp;
    }

    /**
     * The prefix of a qualified name ("rsb" of "rsb:name"), or null.
     */
    public static String getPrefix(String name)
    {
        int colon = name == null ? -1 : name.indexOf(':');
        // A colon at index 0 counts as no prefix, so ":x" gives null, and so does a null name.
        return colon <= 0 ? null : name.substring(0, colon);
    }

    /**
     * A comma-separated list, each entry trimmed, empty ones left out.
     */
    public static String[] parseList(String list)
    {
        return Tokenizer.tokenize(list, ",", true, false);
    }

    /**
     * Qualifies the names of the input that have no prefix, as fillInputMap stores them.
     */
    public static void commit(ItemNode input) throws ExecException
    {
        // Each unprefixed name has its values copied to Platform.qualifyName(name) before the bare
        // entry is removed, so the values survive the rename.
        Vector names = input.getNames((String) null, false);
        for (int i = 0; i < names.size(); i++)
        {
            String name = (String) names.get(i);
            if (getPrefix(name) == null)
            {
                input.setValues(Platform.qualifyName(name), input.getValues(name, false));
                input.remove(name);
            }
        }
    }

    /**
     * Builds "n1=v1&n2=v2" from every name in params, taking one value per name through getValue.
     * Names and values both go through Tokenizer.encode in mode 3, and an empty node gives "".
     */
    static String buildQueryString(ItemNode params)
    {
        StringBuffer buffer = new StringBuffer();
        Vector names = params.getNames((String) null, false);

        for (int i = 0; i < names.size(); i++)
        {
            String name = (String) names.elementAt(i);
            String value = params.getValue(name, false);
            if (i != 0)
            {
                buffer.append('&');
            }
            buffer.append(Tokenizer.encode(3, name));
            buffer.append('=');
            buffer.append(Tokenizer.encode(3, value));
        }

        return buffer.toString();
    }

    /**
     * Delegates to resolveOperation with a null context, passing name in the basePath position and
     * parentPath as the item; with no context, the resource-registry fallback and the
     * script-lookup block there are skipped.
     */
    public static Resource openResource(String name, String parentPath)
        throws ExecException
    {
        return StringUtil.resolveOperation(null, name, parentPath);
    }

    /**
     * A context whose settings have remote set gets a RemoteResource; a null context or a local
     * one gets a LocalResource. createOperationWithArgs makes the same choice and also passes args
     * through.
     */
    public static Resource createOperation(ScriptContext context, String path)
        throws ExecException
    {
        if ((context != null) && context.getSettings().remote)
        {
            return new RemoteResource(context, path);
        }

        return new LocalResource(context, path);
    }

    public static Resource createOperationWithArgs(ScriptContext context, String path, String args)
        throws ExecException
    {
        if ((context != null) && context.getSettings().remote)
        {
            return new RemoteResource(context, path, args);
        }

        return new LocalResource(context, path, args);
    }

    public static Resource resolveOperation(ScriptContext context, String basePath, String itemIn)
        throws ExecException
    {
        Resource res   = null;

        // A null or empty item is rejected before anything else, since every later test reads its
        // characters.
        if (itemIn == null || itemIn.length() <= 0)
        throw new ExecException("rsb:url_check", "The URL was null or empty.");

        String item = itemIn;

        int pos = item.indexOf('?');
        String compareValue = item.toLowerCase();

        if (pos != -1)
        {
            compareValue = compareValue.substring(0, pos);
        }

        if ( (context != null) && context.getSettings().resourcesEnabled )
        {
            boolean found = (context.getSettings ().resourceRoot != null && context.getSettings ().resourceRoot.length () > 0 && new java.io.File(StringUtil.resolvePathAgainst (context.getSettings ().resourceRoot, compareValue )).exists());
            if (!found)
            {
                if ( (ResourceRegistry.getInstance( ) != null) && ResourceRegistry.getInstance( ).find(compareValue.toUpperCase( )) != null )
                {
                       itemIn      = "resource://" + itemIn.toUpperCase( );
                       compareValue = itemIn.toLowerCase( );
                       item = itemIn;
                }
            }
        }

        if ( (compareValue.startsWith("http://")) || (compareValue.startsWith("https://")) )
        {
            // Session.remoteHttp selects RemoteCall or LocalCall; this branch returns at once
            // instead of reaching the shared return at the end.
            if (Session.remoteHttp)
            {
                return new RemoteCall(item);
            }

            return new LocalCall(item);
        }
        else if (compareValue.startsWith("rsbcache://local/"))
        {
            res = new CacheResource (itemIn);
        }
        else if (compareValue.startsWith("file://"))
        {
            // The file path is taken from compareValue, so it is lowercased and has no query. It
            // is then resolved against basePath before the FileUrlResource is built.
            String fileName = compareValue.substring("file://".length());
            fileName = StringUtil.resolvePathWithBase(context, basePath, fileName);
            item = "file://" + fileName;
            res = new FileUrlResource (item);
        }
        else if ( (compareValue.startsWith("resource://")) || (compareValue.startsWith("jar://")))
        {
            if ( (compareValue.endsWith(".rsb")) || (compareValue.endsWith(".rsd")) )
            {
                res = createOperation(context, itemIn);
            }
            else
            {
                throw new ExecException("rsb:call", "Only .rsb resources can be executed using a resource:// call.");
            }
        }
        else if ((compareValue.startsWith("compiled://")) || (compareValue.startsWith("template://")) || compareValue.endsWith(".xlsx"))
        {
            // These kinds receive basePath as their args string.
            res = createOperationWithArgs (context, itemIn, basePath);
        }
        else if ( compareValue.startsWith ("database://") )
        {
            res = createOperation( context, itemIn );
        }
        else if ((compareValue.endsWith(".rsb") || (compareValue.endsWith(".rst")) || (compareValue.endsWith(".rsd")) || compareValue.endsWith(".rsc") || compareValue.endsWith(".rse")))
        {
            // Script names are first resolved against basePath, tilde handling included. With a
            // context, resolvePath may then redirect them through the find operation, and
            // paths.folder is the folder that holds the script and its render template.
            item = StringUtil.resolvePathWithBase(context, basePath, itemIn);

            if (context != null)
            {
                ResolvedPath paths = StringUtil.resolvePath (context, item);

                FileSystem fs = new FileSystem (context);
                // renderPath is the file named ".rst" in the script's folder. When it exists on
                // disk or as a source, a request ending in ".rst" stores the script path in the
                // _master item's "content", adds "_master" to the state's includes, and runs the
                // render template in place of the script.
                String renderPath = StringUtil.resolvePathWithBase (context, paths.folder, ".rst");

                try
                {
                    String ext = fs.getExtension(item);

                    if (!ext.equals(".rst"))
                    {
                        // a requested .rst with a matching render template runs through _master
                        boolean renderExists = fs.exists (renderPath, null);
                        if (renderExists || context.findSource (renderPath) != null)
                        {
                            if (compareValue.endsWith(".rst"))
                            {
                                ItemNode masterItem = context.getItem ("_master");
                                context.state.includes.add("_master");

                                masterItem.set ("content", paths.path);

                                paths.path = renderPath;
                            }
                        }
                    }

                    // A Resource is built here only when the resolved path exists on disk or as a
                    // registered source. IO and exec failures in this block are swallowed, which
                    // leaves res null.
                    if (fs.exists (paths.path, "") || context.findSource (paths.path) != null)
                    {
                        res = createOperationWithArgs(context, paths.path, paths.folder);
                    }
                }
                catch (IOException ex)
                {
                }
                catch (ExecException exx)
                {
                }
            }

            // Fallback when the lookup above produced nothing or there is no context: a plain
            // resource for the base-resolved path.
            if (res == null)
            {
                res = createOperation(context, item);
            }
        }
        else
        {
            res = new UrlResource (itemIn);
        }
        return res;
    }

    /**
     * Strips the application base from itemName, keeping the full name if that leaves nothing, and
     * reduces it to base name plus extension. args and paramStamp are bound into the cached entity
     * only when the tracker knows that name. A missing entry or an ExecException gives null.
     */
    public static ResourceEntity loadCachedItem (ScriptContext context, String itemName, String args,String paramStamp)
    {
        ResourceEntity entity = null;

        try
        {
            String realPath = stripBasePath (itemName);
            if (isEmpty (realPath))
            {
               realPath = itemName;
            }
            String baseName = PathMapper.getBaseName (realPath);
            String path = baseName + "." + PathMapper.getExtension (realPath);

            if (context.getTracker ().find (path, 5) != null)
            {
                entity = context.getEntity (path);
                ItemBinder.bind (context, entity, args,paramStamp);
            }
        }
        catch (ExecException ex)
        {
        }
        return entity;
    }

    /**
     * A code the context can find as a source is loaded from that file. Otherwise, for a non-blank
     * code that exists on disk, an ExecOperation is built from the code and parsed. An IOException
     * from the existence check, and every other case, return null.
     */
    public static ExecOperation createItem(ScriptContext context, String code, String style)
        throws ExecException
    {
        ExecOperation item = null;
        String fileName = context.findSource (code);

        if (fileName != null)
        {
            item = new ExecOperation (null);
            item.load (style, code, fileName, null, null);
        }
        else if ( !Platform.isBlank(code) )
        {
            try
            {
                if (new FileSystem (null).exists(code, ""))
                {
                    item = new ExecOperation (code, style);
                    item.parse ();
                }
            }
            catch( IOException e )
            {
            }
        }

        return item;
    }

    /**
     * Returns the absolute path of the parent directory; a path with no parent component, such as
     * "a.rsb", comes back unchanged and is not made absolute.
     */
    public static String getParentPath(String currentPath)
    {
        String parentPath = currentPath;
        File f = new File(currentPath);
        if (f.getParentFile() != null)
            parentPath = f.getParentFile().getAbsolutePath();
        return parentPath;
    }

    /**
     * The query is split off and reattached to the result unchanged, so "x.rsb?a=1" keeps "?a=1"
     * on whatever path is chosen; folder is the parent of the path without the query.
     */
    public static ResolvedPath resolvePath(ScriptContext context, String filePath)
        throws ExecException
    {
        ResolvedPath resolved = new ResolvedPath();
        if (isEmpty(filePath))
            return resolved;
        String finalPath = filePath;
        String query = "";
        int index = filePath.indexOf('?');
        if (index != -1)
        {
            finalPath = filePath.substring(0, index);
            query = filePath.substring(index);
        }
        try
        {
            FileSystem fs = new FileSystem(context);
            // The find operation is consulted only when Session.findOperation is set, the path is
            // missing or a directory, and the context has no source for it. The path is expanded,
            // backslashes become slashes, and then the zone prefix and a leading "~/" are removed:
            // an expanded "C:\app\x\y.rsb" with zone "C:\app" becomes "x/y.rsb".
            if (!isEmpty(Session.findOperation) && (!fs.exists(finalPath, "") || fs.getType(finalPath, "").equals("dir")) && (context.findSource(finalPath) == null))
            {
                File file = new File(finalPath);
                String path = finalPath;
                if (!file.isAbsolute())
                    path = expandPath(context, finalPath);

                String zone = context.state.zone.replaceAll("\\\\", "/");
                if (!zone.endsWith("/"))
                    zone += "/";
                String relativePath = path.replaceAll("\\\\", "/");
                if (relativePath.startsWith(zone))
                    relativePath = relativePath.substring(zone.length());
                if (relativePath.startsWith("~/"))
                    relativePath = relativePath.substring(2);

                // The operation runs in a child context holding a copy of the session state whose
                // source is cleared. It receives path and, when a request is being traced, apppath
                // and filepath.
                ScriptContext findContext = context.createChild(context.getOwner(), context.config, context.options);
                findContext.state = SessionState.copyOf(context.state);
                findContext.state.source = null;
                ProcessContext findOperation = new ScriptOperations(findContext);
                InvokeParams ip = findOperation.createParams();
                ip.setValue("path", relativePath);
                RequestInfo req = (ContextHolder.getTrace() == null) ? null : ContextHolder.getTrace().getRequest();
                if (req != null)
                {
                    ip.setValue("apppath", req.getAppPath());
                    ip.setValue("filepath", req.getFilePath());
                }

                InvokeParams[] ips = findOperation.callAndFetch(Session.findOperation, ip);
                // The first returned row decides: its path is adopted only when its isfound value
                // reads as true; otherwise the original path stays.
                if ((ips != null) && ips.length > 0 && Platform.toBool(ips[0].getValue("isfound"), false))
                    finalPath = ips[0].getValue("path");
            }
        }
        catch (IOException e)
        {
        }
        resolved.path = finalPath + query;
        resolved.folder = getParentPath(finalPath);
        return resolved;
    }

    public static String getBaseUrl()
    {
        String baseURL = "";

        if (ContextHolder.getTrace() != null)
        {
            try
            {
                RequestInfo reqInfo = ContextHolder.getTrace().getRequest();
                UrlParts urlParts = new UrlParts(reqInfo.getUrl());
                String urlPort = (urlParts.isDefaultPort()) ? "" : ":" + urlParts.getPort();
                baseURL =  urlParts.getScheme() + "://" + urlParts.getHost() + urlPort + urlParts.getPath();
            }
            catch (Exception e)
            {
            }
        }

        return baseURL;
    }

    public static String getAppUrl()
    {
        String baseURL = "";

        if (ContextHolder.getTrace () != null)
        {
            RequestInfo reqInfo = ContextHolder.getTrace ().getRequest ();

            try
            {
                UrlParts urlParts = new UrlParts (reqInfo.getUrl ());
                String urlPort = ( (urlParts.isDefaultPort ()) ? "" : ":" + urlParts.getPort ());

                baseURL =  (urlParts.getScheme ()) + "://" + (urlParts.getHost ()) + urlPort + reqInfo.getAppPath ();
            }
            catch (Exception uiex)
            {
            }
        }
        return baseURL;
    }

    /**
     * Returns what FileSystem.toPath gives for the path, using a FileSystem with no context; any
     * exception yields null.
     */
    public static String getContentType (String path)
    {
        FileSystem temp = new FileSystem(null);
        try
        {
            return temp.toPath(path);
        }
        catch (Exception ex)
        {
        }
        return null;
    }

    /**
     * Two nulls match and one null does not; after that the lengths are compared, then each byte
     * in order until the first difference.
     */
    public static boolean matchesBytes (byte[] b1, byte[] b2)
    {
        if (b1 == null && b2 == null)
        {
            return true;
        }
        else if (b1 == null || b2 == null)
        {
            return false;
        }

        if (b1.length != b2.length)
        {
            return false;
        }

        for (int i = 0; i < b1.length; i++)
        {
            if (b1 [i] != b2 [i])
            {
                return false;
            }
        }
        return true;
    }

    /**
     * Converts the string with Tokenizer.toBytes and returns its 20-byte SHA-1 digest. If the
     * digest cannot be obtained, an ExecException replaces the library exception. computeSha1 does
     * the same for raw bytes.
     */
    public static byte[] computeSha1Of(String input) throws ExecException
    {
        byte[] inputBy = Tokenizer.toBytes(input);

        MessageDigest messageDigest = null;
        try
        {
            messageDigest = MessageDigest.getInstance("SHA1");
        }
        catch(Exception e)
        {
            throw new ExecException("rsbSignScript", "Could not compute hash.");
        }

        byte[] hash = messageDigest.digest(inputBy);

        return hash;
    }

    public static byte[] computeSha1(byte[] inputBy) throws ExecException
    {
        MessageDigest messageDigest = null;
        try
        {
            messageDigest = MessageDigest.getInstance("SHA1");
        }
        catch(Exception e)
        {
            throw new ExecException("rsbSignScript", "Could not compute hash.");
        }

        byte[] hash = messageDigest.digest(inputBy);

        return hash;
    }

    /**
     * withBom true passes an empty encoding, which makes openReader use the platform default
     * charset. False passes "utf-8", which openReader compares with UTF-8 through isSameName; on a
     * match it reads with the BOM-skipping reader.
     */
    public static String readTextFile(ProcessContext process, String path, boolean withBom)
        throws ExecException
    {
        String encode = withBom ? "" : "utf-8";
        return readTextFile(process, path, encode);
    }

    /**
     * Reads the whole file in chunks of 200 * 1024 = 204800 chars. Only the underlying stream is
     * closed, which also releases the reader on top of it. A process that is not an
     * ScriptOperations fails the cast, and a null process uses no context.
     */
    public static String readTextFile(ProcessContext process, String path, String encode)
        throws ExecException
    {
        StringBuilder strBuffer = new StringBuilder();
        InputStream fInput = null;

        try
        {
            ScriptContext context = null;
            if (process != null)
            {
                context = ((ScriptOperations) process).getSession();
            }
            FileSystem fs = new FileSystem(context);
            fInput = fs.open(path, "r", false);

            BufferedReader input = StringUtil.openReader(fInput, encode);

            char[] buf = new char[200 * 1024];
            int nChars = 0;
            // The loop ends when read reports the end of the stream; each chunk is appended to
            // strBuffer in order.
            while ((nChars = input.read(buf, 0, buf.length)) > 0)
                strBuffer.append(buf, 0, nChars);
        }
        catch (IOException e)
        {
            // An IOException becomes an ExecException whose message holds the path and the
            // formatted cause; the finally block still closes the stream.
            throw new ExecException("CRSBUtils", "Could not read the file " + path + ". " + ExceptionFormatter.format(e));
        }
        finally
        {
            try
            {
                if (fInput != null)
                    fInput.close();
            }
            catch (Exception e)
            {
            }
        }
        return strBuffer.toString();
    }

    public static String readTextFile(ProcessContext process, String path)
        throws ExecException
    {
        return readTextFile(process, path, false);
    }

    /**
     * An empty encoding uses the platform default charset. A name matching UTF-8 through
     * isSameName uses BomSkippingReader, so a leading byte-order mark is dropped. Any other name
     * goes to InputStreamReader, which throws UnsupportedEncodingException for an unknown charset.
     */
    public static BufferedReader openReader(InputStream in, String encode)
        throws UnsupportedEncodingException
    {
        InputStreamReader inputReader = null;
        if (isEmpty(encode))
            inputReader = new InputStreamReader(in);
        else if (isSameName(encode, "UTF-8"))
            inputReader = new BomSkippingReader(in);
        else
            inputReader = new InputStreamReader(in, encode);

        BufferedReader input = new BufferedReader(inputReader);
        return input;
    }

    /**
     * Hashes key followed by md5 with MD5 over the bytes in the default charset, then encodes the
     * digest with encodeBytes. If MD5 is unavailable, the raw concatenated bytes are encoded
     * instead, so a key is still returned.
     */
    static String computeMd5Key(ScriptContext context, String key, String md5)
    {
        byte[] encodedValue = null;
        String completeKey = key + md5;
        try
        {
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            encodedValue = messageDigest.digest(completeKey.getBytes());
        }
        catch (NoSuchAlgorithmException ex)
        {
        }
        if (encodedValue == null)
        {
            encodedValue = completeKey.getBytes();
        }
        return encodeBytes(encodedValue);
    }

    /**
     * Asks the context's "file.service" for a key of the file and passes it with the name to
     * computeMd5Key; if getKey throws, md5 stays "" and the key depends on the name alone.
     */
    static String computeFileKey(ScriptContext context, String fname)
    {
        String md5 = "";
        FileService fs = (FileService) context.getService ("file.service");

        try
        {
            md5 += fs.getKey(fname);
        } catch (Exception e)
        {
        }

        return computeMd5Key(context, fname, md5);
    }

    /**
     * Returns the text after the last dot; null when there is no dot or only a leading one, so
     * "a.b.c" gives "c" and ".profile" gives null.
     */
    public static String getFileExtension(String fileName)
    {
        String ret = null;
        int pos = fileName.lastIndexOf('.');
        if (pos > 0)
            ret = fileName.substring(pos + 1);
        return ret;
    }

    /**
     * A leading "~" is resolved by the current trace first; without a trace the path is used as
     * given. The last name component is returned, so "~/x/y.rsb" gives "y.rsb".
     */
    public static String getFileName(String path)
    {
        Trace trace = ContextHolder.getTrace();
        if (trace != null && path.startsWith("~"))
            path = trace.resolveTilde(path);

        File temp = new File(path);
        return temp.getName();
    }

    /**
     * Falls back to the absolute path when canonicalization throws an IOException.
     */
    public static String getCanonicalPath(String filePath)
    {
        File f = new File(filePath);

        String canonicalPath = "";

        try
        {
            canonicalPath = f.getCanonicalPath();
        }
        catch (IOException e1)
        {
            canonicalPath = f.getAbsolutePath();
        }

        return canonicalPath;
    }

    /**
     * A script the host registered under the path (ResourceRegistry), ready to run; null when
     * none is.
     */
    static Template openFileResource(ScriptContext context, String path, String baseDirectory) throws ExecException
    {
        String registered = ResourceRegistry.getInstance().find(path);
        if (registered == null)
        {
            return null;
        }
        ExecOperation operation = new ExecOperation(registered, null);
        operation.compile();
        return operation;
    }

    static int parseInt(String value)
    {
        return parseIntOrZero(value);
    }

    /**
     * The attribute of the list that the name stands for: the same name ignoring case, or the
     * name with the engine's prefix. key is the attribute's name as stored; null when none is.
     */
    static Match matchAttribute(String name, Vector<String> names)
    {
        // The bare name is tried against every entry before the qualified form is tried, so when
        // both "x" and its qualified form are present, the bare one is returned. Both passes
        // ignore case.
        for (int pass = 0; pass < 2; pass++)
        {
            String wanted = pass == 0 ? name : Platform.qualifyName(name);
            for (int i = 0; i < names.size(); i++)
            {
                if (names.get(i).equalsIgnoreCase(wanted))
                {
                    Match m = new Match();
                    m.key = names.get(i);
                    m.name = wanted;
                    return m;
                }
            }
        }
        return null;
    }

    /**
     * Any input Integer.parseInt rejects, including null, empty text or a value outside int range,
     * gives 0. So does "0", so the two results cannot be told apart.
     */
    static int parseIntOrZero(String value)
    {
        int res = 0;

        try
        {
            res = Integer.parseInt(value);
        }
        catch (Exception ex)
        {
            res = 0;
        }

        return res;
    }

    /**
     * Only names ending in ".rsb" (case-sensitive) are changed; anything else gives null. The
     * result is the file name alone, without its directories: "/a/b/x.rsb" with "rst" gives
     * "x.rst".
     */
    public static String replaceExtension(String fullPath, String newExtension)
    {
        String ret = null;
        String fileName = StringUtil.getFileName(fullPath);
        if (fileName != null && fileName.endsWith(".rsb"))
        {
            ret = fileName.substring(0, fileName.length() - 4) + "." + newExtension;
        }
        return ret;
    }

    /**
     * Walks up the parent chain to its top: "a/b/c" gives "a", "/a/b" gives "/", and a path with a
     * single component gives "".
     */
    public static String getRootPath(String filePath)
    {
        String root = "";

        File f = new File(filePath);
        if (f.getParentFile() != null)
        {
            while (f.getParentFile() != null)
            {
                f = f.getParentFile();
            }

            root = f.getPath();
        }

        return root;
    }

    /**
     * Renders the full printStackTrace output, causes included, into a string.
     */
    public static String getStackTraceText(Throwable e)
    {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw, true);
        e.printStackTrace(pw);
        pw.flush();
        sw.flush();
        return sw.toString();
    }

    /**
     * Drops everything from the first '?' on; a path without '?' comes back as given.
     */
    public static String stripQuery(String path)
    {
        int index = path.indexOf('?');
        if (index != -1)
            path = path.substring(0, index);
        return path;
    }

    /**
     * The encode and decode helpers below forward to Tokenizer with a fixed mode number:
     * encodeTextField and encodeBytes share mode 8, and the Latin helpers use mode 1.
     */
    static String encodeTextField(String value)
    {
        return Tokenizer.encode(8, value);
    }

    static String encodeBytes(byte[] value)
    {
        return Tokenizer.bytesToString(Tokenizer.encodeBytes(8, value));
    }

    static String encodeLatin(String value)
    {
        return Tokenizer.encode(1, value);
    }

    static String decodeLatin(String value)
    {
        return Tokenizer.decode(1, value);
    }

    static byte[] decodeBytes(String value)
    {
        return Tokenizer.parseBytes(value);
    }

    public static String encodeBytesLatin(byte[] value)
    {
        return Tokenizer.bytesToString(Tokenizer.encodeBytes(1, value));
    }

    public static byte[] decodeLatinBytes(byte[] value)
    {
        return Tokenizer.decodeBytes(1, value);
    }

    /**
     * Left-pads with zeros to len chars; text already that long comes back as is, so padNumber(7,
     * 2) gives "07" and padNumber(123, 2) gives "123".
     */
    public static String padNumber(int number, int len)
    {
        String str = "" + number;
        if (str.length() >= len)
            return str;

        String leading = "";
        for (int i = 0; i < len - str.length(); i++)
            leading += "0";

        return (leading + str);
    }

    /**
     * Lowercases A-Z and keeps a-z and digits; the first char of any other kind makes the result
     * null. "Ab1" gives "ab1", "a b" gives null, and "" gives "".
     */
    public static String toStrictSlug(String name)
    {
        if (name == null)
        {
            return null;
        }

        String slug = "";

        for (int i = 0; i < name.length(); i++)
        {
            char c = name.charAt(i);

            if (c >= 'A' && c <= 'Z')
            {
                slug += (char) (c + ('a' - 'A'));
            }
            else if ((c >= 'a' && c <= 'z') || (c >= '0' && c <= '9'))
            {
                slug += c;
            }
            else
            {
                return null;
            }
        }

        return slug;
    }

    /**
     * Folds case like toStrictSlug, but replaces other chars instead of failing: 'a' when the char
     * is first, '_' elsewhere. "-ab c" gives "aab_c" and "9 Lives!" gives "9_lives_".
     */
    public static String toSlug(String name)
    {
        if (name == null)
        {
            return null;
        }

        String slug = "";

        for (int i = 0; i < name.length(); i++)
        {
            char c = name.charAt(i);

            if (c >= 'A' && c <= 'Z')
            {
                slug += (char) (c + ('a' - 'A'));
            }
            else
            {
                if ((c >= 'a' && c <= 'z') || (c >= '0' && c <= '9'))
                {
                    slug += c;
                }
                else if (i == 0)
                {
                    slug += 'a';
                }
                else
                {
                    slug += '_';
                }
            }
        }
        return slug;
    }

    /**
     * True only for text Integer.parseInt accepts, so a leading '+' or '-' is allowed, while
     * surrounding spaces or values outside int range give false.
     */
    static boolean isInteger(String str)
    {
        boolean result = false;
        try
        {
            Integer.parseInt(str);
            result = true;
        }
        catch (Exception ex)
        {
            result = false;
        }
        return result;
    }

    static boolean isNotEmpty(String str)
    {
        if (str == null || str.equals(""))
        {
            return false;
        }
        else
        {
            return true;
        }

    }

    /**
     * parseItemRef folds letters to lowercase; parseItemRefWith lets the caller choose, passing
     * its flag on as preserveCase.
     */
    static Match parseItemRef(String code)
    {
        return parseItemRefWith(code, false);
    }
    static Match parseItemRefWith(String code, boolean studio)
    {
        return parseItemRefCore(code, studio);
    }

    /**
     * Parses a reference of the form [@][namespace:]name[#number] in one pass, collecting chars in
     * buffer, whose length equals the input's because each char adds at most one. displayName is
     * namespace:name, or just name, and fullName adds "#number". Example: "Rsb:Item#2" without
     * preserveCase gives namespace "rsb", name "item", number 2, displayName "rsb:item" and
     * fullName "rsb:item#2". Null, empty or malformed input returns null.
     */
    static Match parseItemRefCore(String code,boolean preserveCase)
    {
        if(code == null || code.equals(""))
        {
            return null;
        }

        boolean allowColon = true;
        int state = STATE_START;
        int currentIndex = ZERO;
        char[] buffer = new char [code.length ()];
        Match result = new Match();

        for (int i = 0; i < code.length(); i++)
        {
            char ch = code.charAt(i);

            if ((ch >= 'a' && ch <= 'z') || ch == '_' || ch == '-' || ch == '@')
            {
                // Only a '@' at index 0 marks a variable reference; elsewhere '@' is treated like
                // a lowercase letter.
                if (i == 0 && ch == '@')
                {
                    state = STATE_AT;
                    result.isVariable = true;
                }
                else
                {
                    // In VERSION state only digits may follow '#'. Letters, '_', '-' and '@' are
                    // rejected here at once; other non-digits are rejected later, when numberText
                    // fails to parse.
                    if (state == STATE_VERSION)
                    {
                        return null;
                    }
                    buffer [ currentIndex ++] = ch;

                }
            }
            else if (ch >= 'A' && ch <= 'Z')
            {
                if (state == STATE_VERSION)
                {
                    return null;
                }
                // Uppercase letters are lowered unless preserveCase is set. In AT state they are
                // kept as they are, and the recursive parse at the end folds them.
                if (state != STATE_AT)
                {
                    if ( preserveCase )
                    {
                        buffer [ currentIndex ++] = ch;
                    }
                    else
                    {
                        buffer [ currentIndex ++] = (char) (ch + ('a' - 'A'));
                    }
                }
                else
                {
                    buffer [ currentIndex ++] = ch;
                }
            }
            else if (ch >= '0' && ch <= '9')
            {
                buffer [ currentIndex ++] = ch;
            }
            else if (ch == ':')
            {
                // The first colon ends the namespace: the text so far becomes namespace (null when
                // the colon comes first) and collection restarts. Colons after that are kept in
                // the buffer as part of the name.
                if (state == STATE_START || state == STATE_AT)
                {
                    result.namespace = currentIndex > 0 ? new String (buffer, 0, currentIndex) : null;
                    currentIndex = ZERO;
                    state = STATE_NAMESPACE;
                }
                else
                {
                    if (allowColon == false)
                    {
                        return null;
                    }
                    buffer [ currentIndex ++] = ch;

                }
            }
            else if (ch == '#')
            {
                // '#' ends the name and starts the version number. It is refused when nothing
                // precedes it, when it appears a second time, or after a wildcard. In AT state it
                // is kept for the recursive parse.
                if (state == STATE_AT)
                {
                    buffer [ currentIndex ++] = ch;
                }
                else
                {
                    if (currentIndex == ZERO)
                    {
                        return null;
                    }
                    else if (state == STATE_VERSION)
                    {
                        return null;
                    }
                    else if (result.hasWildcard)
                    {
                        return null;
                    }
                    result.name = new String (buffer, 0, currentIndex);
                    result.hasHash = true;
                    currentIndex = ZERO;
                    state = STATE_VERSION;
                }
            }
            else if (ch == '*')
            {
                // Outside AT state, '*' sets hasWildcard and is kept in the name; in AT state it
                // is kept without the flag, and after '#' it is refused.
                if (state == STATE_VERSION)
                {
                    return null;
                }
                else if (state == STATE_AT)
                {
                    buffer [ currentIndex ++] = ch;
                }
                else
                {
                    result.hasWildcard = true;
                    buffer [ currentIndex ++] = ch;

                }
            }
            else
            {
                if (state == STATE_AT)
                {
                    buffer [ currentIndex ++] = ch;
                }
                else
                {
                    if (allowColon == false)
                    {
                        return null;
                    }
                    buffer [ currentIndex ++] = ch;
                }
            }
        }
        // With an empty buffer at the end nothing is assigned here. So "a#" keeps name "a" with no
        // number, while "rsb:" leaves name null and is rejected below.
        if (currentIndex > ZERO)
        {
            if (state == STATE_AT)
            {
                // The text after '@' is parsed again, with case folding on, and must be valid on
                // its own: "@Foo" gives name "@foo" with isVariable set.
                Match itemRef = parseItemRef(new String (buffer, 0, currentIndex));

                if (itemRef == null)
                {
                    return null;
                }

                result.name = '@' + itemRef.name;
            }
            else if (state == STATE_VERSION)
            {
                result.numberText = new String (buffer, 0, currentIndex);
                try
                {
                    // A number of 0, or text that is not an int, rejects the whole reference, so
                    // "a#0" and "a#1:2" give null.
                    result.number = Integer.parseInt (result.numberText);

                    if (result.number == 0)
                    {
                        return null;
                    }
                }
                catch (Exception ex)
                {
                    return null;
                }
            }
            else
            {
                result.name = new String (buffer, 0, currentIndex);
            }
        }
        if (result.name != null)
        {
            StringBuffer fqBuffer = new StringBuffer ((result.namespace != null ? result.namespace.length () : ZERO) + result.name.length () + 2);

            if (result.namespace != null)
            {
                fqBuffer.append (result.namespace).append(':');
            }
            fqBuffer.append (result.name);
            result.displayName = result.namespace == null?  result.name : fqBuffer.toString ();

            if (result.numberText != null)
            {
                fqBuffer.append ('#').append (result.numberText);
            }

            result.fullName = fqBuffer.toString ();
        }
        else
        {
            return null;
        }
        return result;
    }

    /**
     * Lowercases A-Z and accepts a-z, digits and '_'. Any other char, or null or empty input,
     * raises an ExecException: "My_Item2" gives "my_item2", while "my-item" fails.
     */
    static String normalizeItemName(String name)
        throws ExecException
    {
        StringBuffer buffer = new StringBuffer();

        if (name == null || name.equals(""))
            throw new ExecException("rsb:name_check", "The item name was null or empty.");

        for (int i = 0; i < name.length(); i++)
        {
            char ch = name.charAt(i);

            if (ch >= 'A' && ch <= 'Z')
            {
                buffer.append((char) (ch + ('a' - 'A' )));
            }
            else if ((ch >= 'a' && ch <= 'z') || (ch >= '0' && ch <= '9'))
            {
                buffer.append(ch);
            }
            else if ((ch == '_'))
            {
                buffer.append (ch);
            }
            else
            {
                throw new ExecException("rsb:name_check", "The item name '" + name + "' is not a valid Acme item name.");
            }
        }

        return buffer.toString();
    }

    /**
     * Lists only the direct entries of the directory whose names match the wildcard filter. A path
     * that is not a readable directory gives an empty vector, because File.list returns null in
     * that case.
     */
    public static Vector listFiles(String path, String filter)
    {
        Vector files = new Vector();
        File f = new File(path);

        String[] names = f.list();

        if (names != null)
        {
            for (int i = 0; i < names.length; i++)
            {
                String name = names[i];

                if (WildcardMatcher.matches(name, filter))
                {
                    files.add(name);
                }
            }
        }

        return files;
    }

    /**
     * Looks the name up through the system class loader, then through this class's own loader if
     * that finds nothing; the text is read in the default charset. readLine drops line
     * terminators, so lines are joined with nothing between them: "a\nb" comes back as "ab". Null
     * when the resource is missing or reading throws.
     */
    public static String readResourceText(String fileName)
    {
        String ret = null;

        InputStream in = ClassLoader.getSystemResourceAsStream (fileName);
        if (in == null)
        {
            ProtectionDomain thisDomain = StringUtil.class.getProtectionDomain();

            if (thisDomain != null)
            {
                ClassLoader alternateCl = thisDomain.getClassLoader();
                if (alternateCl != null)
                    in = alternateCl.getResourceAsStream(fileName);
            }
        }

        if (in != null)
        {
            InputStreamReader isr = new InputStreamReader(in);
            BufferedReader br = new BufferedReader(isr);
            StringBuffer sb = new StringBuffer();
            String line;

            try
            {
                while ( (line = br.readLine()) != null)
                {
                    sb.append(line);
                }
                ret = sb.toString();
            }
            catch (IOException ex)
            {
            }
            finally
            {
                try
                {
                    br.close();
                }
                catch (IOException ex1)
                {
                }
                try
                {
                    isr.close();
                }
                catch (IOException ex1)
                {
                }
                try
                {
                    in.close();
                }
                catch (IOException ex1)
                {
                }
            }
        }
        return ret;
    }

    /**
     * Null or empty input gives "". A leading '~' is resolved by the current trace, or against the
     * top of the context's pathStack when there is no trace. Other paths, except http and https
     * URLs, are resolved against that stack top when a context exists. With neither a trace nor a
     * context the path comes back unchanged.
     */
    public static String expandPath(ScriptContext context, String path)
    {
        String result = path;

        if ((result != null) && (result.length() > 0))
        {
            char first = result.charAt(0);
            if (first == '~')
            {
                Trace trace = ContextHolder.getTrace();
                if (trace != null)
                {
                    result = trace.resolveTilde(result);
                }
                else if (context != null)
                {
                    result = resolvePathWithBase(context, (String) context.pathStack.peek(), result);
                }
            }
            else if ((context != null) && !path.startsWith("http://") && !path.startsWith("https://"))
            {
                result = resolvePathWithBase(context, (String) context.pathStack.peek(), result);
            }
        }
        else
        {
            result = "";
        }

        return result;
    }

    /**
     * Removes the application base after turning backslashes to slashes in both strings, then
     * removes one leading slash. The base is the trace's "~", or ApplicationInfo's app path when
     * there is no trace. Base "C:\app" and path "C:\app\x\y.rsb" give "x/y.rsb". A null or empty
     * path comes back as given. Once a base is known, the leading slash is removed even when the
     * base did not match.
     */
    public static String stripBasePath(String path)
    {
        Trace trace = ContextHolder.getTrace();

        if (!isEmpty(path))
        {
            path = normalizeSlashes(path);

            String basePath = null;
            if (trace != null)
            {
                basePath = trace.resolveTilde("~");
            }
            else
            {
                basePath = ApplicationInfo.getAppPath();
            }

            if (!isEmpty(basePath))
            {
                basePath = normalizeSlashes(basePath);
                if (path.startsWith(basePath))
                {
                    path = path.substring(basePath.length());
                }
                if (path.startsWith("/"))
                {
                    path = path.length() > 1 ? path.substring(1) : "";
                }
            }
        }

        return path;
    }

    /**
     * Same as resolvePathWithBase with no context, so a '~' path is resolved only while a trace is
     * active.
     */
    public static String resolvePathAgainst(String curPath, String filePath)
    {
        return StringUtil.resolvePathWithBase(null, curPath, filePath);
    }

    /**
     * A null file path gives null, and an empty one gives curPath. Tilde paths go to the trace
     * first, which resolves the path without its query and then reappends the query. With only a
     * context, "~" alone maps to the zone; otherwise every "~/" is removed and the rest is
     * resolved against the zone.
     */
    public static String resolvePathWithBase(ScriptContext context, String curPath, String filePath)
    {
        if (filePath == null)
        {
            return null;
        }
        else if (filePath.length() == 0)
        {
            return curPath;
        }

        String result = filePath;
        char first = result.charAt(0);

        if (first == '~')
        {
            Trace trace = ContextHolder.getTrace();
            if (trace != null)
            {
                String rest = "";

                int index = -1;
                if ( (index = result.indexOf('?')) != -1)
                {
                    rest = result.substring(index);
                    result = result.substring(0, index);
                }

                String resolved = trace.resolveTilde(result);

                return (resolved + rest);
            }
            else if (context != null)
            {
                if (filePath.length() <= 1)
                {
                    return context.state.zone;
                }
                else
                {
                    return resolvePathWithBase(context, context.state.zone, filePath.replaceAll("~/", ""));
                }
            }
        }

        // A relative path is joined to curPath, or to its parent when curPath names an existing
        // file: curPath "/app/a.rsb" (an existing file) with "b.rsb" gives "/app/b.rsb". Absolute
        // paths are returned as given, and so is any path when curPath is empty.
        File f = new File(filePath);
        if (!(isEmpty(curPath) || f.isAbsolute()))
        {
            File dir = new File(curPath);

            if (dir.isFile())
            {
                dir = dir.getParentFile();
            }

            result = new File(dir, filePath).getPath();
        }
        return result;
    }

    /**
     * Every backslash becomes '/'. replaceAll takes a regex, hence the doubled escaping.
     */
    public static String normalizeSlashes(String path)
    {
        return path.replaceAll("\\\\", "/");
    }

    /**
     * Returns the xmlns declarations needed for the item names in params, each preceded by a
     * space, and records each declared prefix in prefixMap. Prefixes already in prefixMap, and
     * "rss", are skipped, so repeated calls with the same map add nothing twice. Unprefixed names
     * add one "x" declaration with the fixed anonymous URI.
     */
    public static String buildNamespaceDecls(ItemNode params, Hashtable prefixMap, boolean isOdata)
    {
        String rc = "";
        NamespaceWriter namespace = new NamespaceWriter();

        Vector paramNames = params.getNames((String) null, false);
        for (int i = 0; i < paramNames.size(); i++)
        {
            String attrName = (String) paramNames.elementAt(i);
            int pos = 0;

            if ( (pos = attrName.indexOf(':')) != -1)
            {
                String pre = attrName.substring(0, pos);
                if (pre.equals("rss") || (prefixMap.get(pre) != null))
                {
                    continue;
                }
                String uri = "";
                // With isOdata, every prefix is bound to the fixed data-services URI. Otherwise
                // the URI registered on params is used, and a prefix with no registered URI falls
                // back to the anonymous URI.
                if (isOdata)
                {
                    uri = "http://schemas.microsoft.com/ado/2007/08/dataservices";
                }
                else
                {
                    uri = params.getNamespace(pre);
                }

                if (uri != null)
                {
                    namespace.declare(pre, uri);
                    prefixMap.put(pre, namespace.prefixDecl);
                    rc = rc+ " " + namespace.prefixDecl;
                }
                else
                {
                    prefixMap.put(pre, "xmlns:" + pre + "=\"" + "http://www.vendor.example/ns?RsbOps/v2/anonymous/" + "\"");
                    rc += " xmlns:" + pre + "=\"" + "http://www.vendor.example/ns?RsbOps/v2/anonymous/" + "\"";
                }
            }
            else
            {
                if (prefixMap.get("x") == null)
                {
                    prefixMap.put("x", "xmlns:x=\"http://www.vendor.example/ns?RsbOps/v2/anonymous/\"");
                    rc = rc + " xmlns:x=\"http://www.vendor.example/ns?RsbOps/v2/anonymous/\"";
                }
            }
        }

        return rc;
    }

    /**
     * Splits on any char in seps (space, comma and tab when seps is null), trims each token and
     * drops empty ones, so runs of separators give no empty entries: "a, b,,c" gives a, b, c.
     */
    public static Vector splitTokens(String source, String seps)
    {
        boolean notFound;

        if (seps == null)
        {
            seps = " ,\t";
        }

        Vector results = new Vector();
        String temp = "";

        for (int i = 0; i < source.length(); i++)
        {
            char c = source.charAt(i);

            notFound = false;
            for (int j = 0; notFound == false && j < seps.length(); j++)
            {
                if (c == seps.charAt(j))
                {
                    notFound = true;

                    if ( !temp.equals(""))
                    {
                        results.add(temp.trim());
                        temp = "";
                    }
                }
            }

            if (notFound == false)
                temp += c;
        }

        if ( !temp.equals(""))
        {
            results.add(temp.trim());
            temp = "";
        }

        return results;
    }

    /**
     * Sets Content-Type on the "_httpheaders" item set from state.format, but only when that set
     * exists and no explicit contentType is stored. A format not listed, the format "null" or a
     * null format leaves the header unset.
     */
    static void setContentTypeHeader(ScriptContext context)
        throws ExecException
    {
        if (context.findItemSet("_httpheaders") == null)
        {
            return;
        }

        if (context.state.contentType != null)
        {
            return;
        }

        String format = context.state.format;
        if (format != null)
        {
            if (format.equals("rss"))
            {
                context.findItemSet("_httpheaders").put("Content-Type", "application/xml");
            }
            else if (format.equals("json") || format.equals("odata_json") || format.equals("dsdefault_json") || format.equals("odata_action_json"))
            {
                context.findItemSet("_httpheaders").put("Content-Type", "application/json;charset=utf-8");
            }
            else if (format.equals("jsonp"))
            {
                context.findItemSet("_httpheaders").put("Content-Type", "application/javascript");
            }
            else if (format.equals("atom") || format.equals("odata") || format.equals("odata_action"))
            {
                context.findItemSet("_httpheaders").put("Content-Type", "application/atom+xml");
            }
            else if (format.equals("html") || format.equals("phone") || format.equals("phoneinfo"))
            {
                context.findItemSet("_httpheaders").put("Content-Type", "text/html");
            }
            else if (format.equals("csv"))
            {
                context.findItemSet("_httpheaders").put("Content-Type", "application/vnd.ms-excel");
            }
            else if (format.equals("tsv"))
            {
                context.findItemSet("_httpheaders").put("Content-Type", "text/tsv");
            }
            else if (format.equals("infoxml") || format.equals("dsmetadata") || format.equals("dsdefault"))
            {
                context.findItemSet("_httpheaders").put("Content-Type", "application/xml");
            }
            else if (format.equals("iqy"))
            {
                context.findItemSet("_httpheaders").put("Content-Type", "application/force-download");
            }
            else if (format.equals("wsdl"))
            {
                context.findItemSet("_httpheaders").put("Content-Type", "text/xml");
            }
            else if (format.equals("soap"))
            {
                context.findItemSet("_httpheaders").put("Content-Type", "text/xml");
            }
            else if (format.equals("null"))
            {
            }
        }
    }

    /**
     * Produces name=value pairs joined by '&' for every value of every name returned for "*",
     * repeating a name once per value; names and values go through encodeFormValue. An empty value
     * is replaced by a single space before it is appended, so a name with one empty value gives
     * "name= ".
     */
    static String encodeParams(ItemNode params)
        throws ExecException
    {
        Vector attrNames = params.getNames("*", true);
        StringBuffer result = new StringBuffer();

        for (int i = 0; i < attrNames.size(); i++)
        {
            if (i != 0)
            {
                result.append("&");
            }

            String attrName = (String) attrNames.elementAt(i);
            Vector attrValues = params.getValues(attrName, true);

            for (int j = 0; j < attrValues.size(); j++)
            {
                if (j != 0)
                {
                    result.append("&");
                }
                result.append(encodeFormValue(attrName));

                String value = encodeFormValue( (String) attrValues.elementAt(j));

                if ( value.equals("") )
                    value = " ";

                if (!value.equals(""))
                {
                    result.append("=");
                    result.append(value);
                }
            }
        }

        return result.toString();
    }

    /**
     * Null and empty input come back unchanged; other text goes through Tokenizer in mode 3.
     * encodeFormValue below follows the same rule.
     */
    public static String decodeFormValue(String value)
        throws ExecException
    {
        if (value != null && value.length() > 0)
        {
            return Tokenizer.decodeValue(3, value);
        }
        return value;
    }

    public static String encodeFormValue(String value)
        throws ExecException
    {
        if (value != null && value.length() > 0)
        {
            return Tokenizer.encodeValue(3, value);
        }
        return value;
    }

    /**
     * Only the first backslash becomes '.'. Then each of " / * < > ? \ | becomes '_', so later
     * backslashes become '_': "a\b\c" gives "a.b_c" and "x*y?.txt" gives "x_y_.txt". Null or empty
     * input gives "".
     */
    static String sanitizeFileName(String fileName)
    {
        String fname = "";
        char nonUnicode[] = new char[] {'"', '/', '*',  '<', '>', '?', '\\', '|'};
        int pos = 0;

        if ( (fileName == null) || fileName.equals(""))
        {
            return fname;
        }

        if ( (pos = fileName.indexOf("\\")) !=-1)
        {
            fileName = fileName.substring(0,pos) + "." + fileName.substring(pos+1);
        }

        for (int i = 0; i < fileName.length(); i++)
        {
            for (pos = 0; pos < nonUnicode.length; pos++)
            {
                if (fileName.charAt(i) == nonUnicode[pos])
                {
                    break;
                }
            }

            //not found
            if (pos == nonUnicode.length)
                fname +=fileName.charAt(i);
            else
                fname +="_";
        }

        return fname;
    }

    /**
     * Uses find, so the pattern may match anywhere in input: "b" matches "abc". The pattern is
     * compiled on every call, and an invalid one throws PatternSyntaxException.
     */
    public static boolean matchesRegex(String pattern, String input)
    {
        boolean result = false;
        Pattern p = Pattern.compile(pattern);

        if (p.matcher(input).find())
        {
            result = true;
        }

        return result;
    }

    /**
     * Appends the content plus "\n", as bytes from Tokenizer.stringToBytes, to the file at the
     * fixed path "\debug.txt". Any write error is ignored, and the stream is closed in finally.
     */
    public static void writeDebugLog (String content)
    {
        if (debugEnabled == false)
        {
            return;
        }

        byte[] b = Tokenizer.stringToBytes((content + "\n"));

        OutputStream fout = null;
        try
        {
            fout = new FileOutputStream("\\debug.txt", true);

            fout.write(b, 0, b.length);
        }
        catch (Exception ex)
        {
        }
        finally
        {
            if (fout != null)
            {
                try
                {
                    fout.close();
                }
                catch (Exception ex)
                {
                }
            }
        }
    }

    /**
     * Keeps the text after the first colon, so "a:b:c" gives "b:c"; a name without a colon comes
     * back as given.
     */
    public static String stripNamespacePrefix(String str)
    {
        String ret = str;
        final int sep = str.indexOf(':');

        if (sep > -1)
        {
            ret = str.substring(sep + 1);
        }

        return ret;
    }

    /**
     * Takes the text between the first '(' and the last ')' and returns true when it is non-empty;
     * "f()" and "f" give false and leave parent untouched. Outside quotes, spaces and tabs are
     * dropped; quoted text is kept as written, without its quotes.
     */
    public static boolean parseItemRefsAreFunctions(String fctName, ItemNode parent)
    {
        boolean rc = false;

        if (fctName == null)
        {
            return rc;
        }

        int start = fctName.indexOf('(');
        int end   = fctName.lastIndexOf(')');

        if ((start != -1) && (end != -1) && (end > (start + 1)))
        {
            rc = true;

            String str = fctName.substring(start + 1, end);
            StringBuilder ret = new StringBuilder();

            boolean inQuote = false;
            char quoteChar = '\'';
            for (int index = 0; index < str.length(); index++)
            {
                char c = str.charAt(index);

                if (inQuote)
                {
                    if (c == quoteChar)
                    {
                        inQuote = false;
                    }
                    else
                    {
                        ret.append(c);
                    }
                }
                else if (c == '\'' || c == '"')
                {
                    quoteChar = c;
                    inQuote = true;
                }
                else if (c != ' ' && c != '\t')
                {
                    ret.append(c);
                }
            }

            // Splitting on ',' happens after the quotes are removed, so a comma inside quotes
            // still separates parameters. Each "name=value" is stored under a lowercased name and
            // each bare value under "_defaultVALUE": "f(A = 1, 'x y')" sets a to "1" and
            // _defaultVALUE to "x y".
            String[] params = null;
            str = ret.toString();
            if (str.indexOf(',') > -1)
            {
                String[] tokens = Platform.splitWith(str, true, ',');

                params = tokens;
            }
            else
            {
                params = new String[] {str};
            }

            for (int i = 0; i < params.length; i++)
            {
                int delim = params[i].indexOf('=');
                if (delim != -1)
                {
                    parent.set( params[i].substring(0, delim).toLowerCase(), params[i].substring(delim + 1));
                }
                else
                {
                    parent.set( "_defaultVALUE", params[i]);
                }
            }

        }
        return rc;
    }

    /**
     * Parses the script file; when it yields handler info, fills the properties of one output item
     * from it and pushes that item. Any exception, or missing info, ends the method without
     * pushing. Phone mode, taken from the format "phone" or from a mobile user agent, switches the
     * info link from "infoxml" to "phoneinfo".
     */
    public static void setFileProperties(String fname, ProcessContext process, boolean includeFile)
    {
        ScriptContext context = ((ScriptOperations)process).getSession();

        boolean isPhone = false;
        try
        {
            String format = context.state.format;
            if (!isEmpty(format))
                isPhone = format.equals( "phone" );

            if (!isPhone)
                isPhone = StringUtil.isMobileUserAgent( context.getInput().get( "data:useragent" ) );
        }
        catch (Exception e)
        {
        }

        String zone = context.state.zone;
        String baseUrl = StringUtil.getAppUrl();

        if (baseUrl.endsWith( "/" )) baseUrl = baseUrl.substring( 0,  baseUrl.length() - 1 );

        try
        {
            File f = new File(fname);
            ExecOperation operation = new ExecOperation(fname);
            operation.parse();
            OperationHandler info = operation.handler.getInfo();

            if (info != null)
            {
                String url = null;
                boolean supportId = false;

                // supportId becomes true when any column name ends in '*' or '#', or any column is
                // required; rss:link then points at the info view instead of the plain URL.
                for (int i = 0; i < info.columns.size(); i++)
                {
                    InfoColumn column = (InfoColumn)info.columns.elementAt(i);
                    if (column.name.endsWith("*") || column.name.endsWith("#") || column.required)
                    {
                        supportId = true;
                        break;
                    }
                }

                // With a namespace, the handler's own url is used. Otherwise the URL is the app
                // URL plus the file path after the zone, with slashes: zone "C:\app\", file
                // "C:\app\x\y.rsb" and app URL U give "U/x/y.rsb". A file outside the zone gets an
                // empty URL.
                if (!isEmpty (info.namespace))
                {
                    url = info.url;
                }
                else
                {
                    if ( fname.toLowerCase( ).indexOf(zone.toLowerCase( )) != -1 )
                    {
                        url = baseUrl + "/" + fname.substring( zone.length())
                               .replace('\\', '/');
                    }
                    else url = "";
                }
                process.setProperty( "title", info.title );
                process.setProperty( "rss:title", info.title );
                process.setProperty( "description", info.getDescription () );
                process.setProperty( "methods", info.methodsList );
                process.setProperty( "properties", info.propertiesList );
                if (includeFile)
                {
                    process.setProperty( "infoxml", info.getInfoXml() );
                }
                process.setProperty( "url", url );
                process.setProperty( "mdate", "" + StringUtil.formatIsoTimestamp( f.lastModified( ) ) );

                process.setProperty( "infourl", url + "?@" +  (isPhone ? "phoneinfo":"infoxml" ));

                process.setProperty( "filename", StringUtil.getFileName(fname) );

                // rss:title is written a second time here; it ends as the title or, when the title
                // is empty, the file name.
                if ( !info.title.equals( "" ) )
                    process.setProperty( "rss:title", info.title );
                else
                    process.setProperty( "rss:title", f.getName( ) );

                if ( supportId )
                    process.setProperty( "rss:link", url + "?@" + (isPhone ? "phoneinfo":"infoxml" ) );
                else
                    process.setProperty( "rss:link", url );

                process.pushItem();
                return;
            }
        }
        catch (Exception e)
        {
        }

    }

    /**
     * A non-empty body is parsed as multipart when notFormEncoded is true and as URL-encoded
     * otherwise. A parse error is logged, and the mapping below still runs on whatever type holds.
     * Then each name whose prefix maps to one of the two OData data namespace URIs, or whose
     * prefix is "d" or "data", loses its prefix: "d:Name" becomes "Name" with the same values.
     */
    public static void parsePostData(ScriptContext context, ItemNode type, String line, boolean notFormEncoded)
    {
        if (line != null && !line.equals(""))
        {
            try
            {
                if (notFormEncoded == true)
                {
                    MultipartParser parser = new MultipartParser();
                    parser.parse(type, line, context.getInput(), type.getOptions());
                }
                else
                {
                    UrlEncodedParser parser = new UrlEncodedParser();
                    parser.parse(type, line);
                }
            }
            catch (ExecException e)
            {
                context.log.logError("InvalidPOSTData", e);
            }

            try
            {
                Vector<String> attrNames = type.list("*");
                String attrName, namePart, pre;

                for (int i = 0; i < attrNames.size(); i++)
                {
                    attrName = (String) attrNames.elementAt(i);
                    namePart = attrName;
                    pre = "";
                    // The check is pos > 0, so a leading colon leaves the name whole with an empty
                    // prefix.
                    int pos = attrName.indexOf(":");
                    if (pos > 0)
                    {
                        namePart = attrName.substring(pos + 1);
                        pre = attrName.substring(0, pos);
                    }

                    String ns = (String) type.getNamespaces().get(pre);

                    if ((ns != null && (ns.equals("http://schemas.microsoft.com/ado/2007/08/dataservices") || ns.equals("http://docs.oasis-open.org/odata/ns/data"))) || pre.equals("d") || pre.equals("data"))
                    {
                        Vector<String> values = type.getValues(attrName, false);

                        type.remove(attrName);

                        type.setValues (namePart, values);
                    }
                }
            }
            catch (ExecException e)
            {
                context.log.logError("FailedToMapOdataProperties", e);
            }
        }
    }

    public static boolean isMatch(String name, String pattern)
    {
        return WildcardMatcher.matches(name,pattern);
    }

    /**
     * Lowercases both sides before matching, so case makes no difference to either the field or
     * the pattern.
     */
    public static boolean isMatchIgnoreCase(String field, String search)
    {
        String field1 = field.toLowerCase();
        String search1 = search.toLowerCase();
        return WildcardMatcher.matches(field1,search1);
    }

    /**
     * True when the runtime version system property read here holds a non-empty value.
     */
    public static boolean isGoogleAppEngine()
    {
        boolean isGAE = false;
        String prop = System.getProperty("com.google.appengine.runtime.version");
        isGAE = !(isEmpty(prop));

        return isGAE;
    }

    /**
     * Throws for the first of the fixed settings (cache file and proxy settings) that holds a
     * non-empty value on the context, then for the first such entry of params; a null params array
     * checks the fixed list only.
     */
    public static void checkGaeSupport(ProcessContext context, String[] params)
        throws ExecException
    {
        String[] list = new String[]
        { "cachefile", "proxy_server", "proxy_user", "proxy_password", "proxy_port" };

        for (int i = 0; i < list.length; i++)
        {
            String val = (String) context.getAttribute(list[i]);
            if (val != null && !val.equals (""))
                throw new ExecException("", list[i] + " doesn't support in GAE platform.");
        }

        if (params != null)
        {
            for (int i=0; i < params.length; i++)
            {
                String val = (String) context.getAttribute(params[i]);
                if (val != null && !val.equals (""))
                    throw new ExecException( "", params[i] + " doesn't support in GAE platform." );
            }
        }
    }
    /**
     * Compiled on first use by isMobileUserAgent and reused after that.
     */
    private static Pattern mobilePattern = null;
    private static Pattern phonePrefixPattern = null;
    private static final String MOBILE_USER_AGENT_REGEX = ".*(android|avantgo|blackberry|blazer|compal|elaine|fennec|hiptop|iemobile|ip(hone|od|ad)|iris|kindle|lge |maemo|midp|mmp|opera m(ob|in)i|palm( os)?|phone|p(ixi|re)\\/|plucker|pocket|psp|symbian|treo|up\\.(browser|link)|vodafone|wap|windows (ce|phone)|xda|xiino).*";
    private static final String PHONE_PREFIX_REGEX = "(htc|lg|mot|nokia|samsun|sonyer|zte).*";
    /**
     * Latch for getAppConnection: once a connection attempt throws, later calls return null
     * without retrying for the rest of the process.
     */
    private static boolean databaseFailed = false;

    /**
     * The whole agent string must match the first pattern, which is wrapped in .* so a listed
     * token anywhere counts; the match is case-sensitive. An agent longer than six chars also
     * matches when its first six chars start with one of the prefix tokens.
     */
    public static boolean isMobileUserAgent( String ua )
    {
        if (isEmpty(ua)) return false;

        if (mobilePattern == null)
        {
            mobilePattern = Pattern.compile(MOBILE_USER_AGENT_REGEX, Pattern.MULTILINE);
        }
        if (mobilePattern.matcher(ua).matches())
        {
            return true;
        }

        if (ua.length() > 6)
        {
            if (phonePrefixPattern == null)
            {
                phonePrefixPattern = Pattern.compile(PHONE_PREFIX_REGEX, Pattern.MULTILINE);
            }
            String prefix =ua.substring(0, 6);
            if (phonePrefixPattern.matcher(prefix).matches())
            {
                return true;
            }
        }

        return false;
    }

    public static String getPackageName(Object object)
    {
        return object.getClass().getPackage().getName();
    }

    /**
     * The HashMap overload is chosen at compile time for HashMap arguments; both return an
     * Enumeration over the map's key set.
     */
    public static Enumeration enumerateKeys(java.util.HashMap map)
    {
        return Collections.enumeration(map.keySet() );
    }

    public static Enumeration enumerateKeys(Map map)
    {
        return Collections.enumeration(map.keySet());
    }

    /**
     * Looks the name up as "jdbc/<name>" under the java:/comp/env naming context; any naming
     * failure, including no configured context, yields null.
     */
    public static DataSource lookupDataSource(String name)
    {
        DataSource dataSrc = null;
        try
        {
            InitialContext initialContext = new InitialContext();
            Context environmentContext = (Context) initialContext.lookup("java:/comp/env");
            dataSrc = (DataSource)environmentContext.lookup("jdbc/" + name);
        }
        catch (Exception e)
        {
        }

        return dataSrc;
    }

    /**
     * Tries three sources in order and returns the first non-null one: a public
     * getDriverClassName() method found by reflection, then a driverClassName field declared on
     * the data source's own class (not its superclasses), then the URL of a freshly opened
     * connection mapped by getDriverForUrl. Errors in the first two steps are ignored; only a
     * failure in the last becomes an ExecException.
     */
    public static String getDriverClassName(DataSource ds)
            throws ExecException
    {
        if (ds == null)
            return null;

        try
        {
            Method m = ds.getClass().getMethod("getDriverClassName");
            if (m != null)
            {
                Object o = m.invoke(ds);
                if (o != null)
                    return o.toString();
            }
        }
        catch (Throwable e)
        {
        }


       try
       {
           Field f = ds.getClass().getDeclaredField("driverClassName");
           if (f != null)
           {
               f.setAccessible(true);
               if (f.get(ds) != null)
                    return f.get(ds).toString();
           }
       }
       catch (Throwable e)
       {
       }


        //try url
        try
        {
            // The connection is closed in finally after its metadata is read; getDriverForUrl can
            // still return null for an unknown URL.
            java.sql.Connection conn = null;
            try
            {
                conn = ds.getConnection();
                java.sql.DatabaseMetaData meta = conn.getMetaData();
                String url = meta.getURL();
                return getDriverForUrl(url);
            }
            finally
            {
                if (conn != null)
                {
                    conn.close();
                }
            }
        }
        catch (Exception e)
        {
            throw new ExecException("DatabaseConnection", Platform.formatException(e));
        }
    }

    /**
     * Returns null without trying once databaseFailed is set. The flag is set only when
     * openConnection throws, not when it returns null for a missing configuration.
     */
    public static Connection getAppConnection() throws ExecException
    {
        if (databaseFailed )
        {
            return null;
        }
        try
        {
            return StringUtil.openConnection(StringUtil.DATABASE_KEY);
        }
        catch (ExecException e)
        {
            //only try to connect once
            databaseFailed = true;
            throw e;
        }
    }

    /**
     * A data source bound under the key wins; its driver class, when one can be named, is loaded
     * before getConnection. Without one, the environment variable of the same name must hold a
     * JDBC URL: unset or empty gives null, otherwise the mapped driver is loaded and DriverManager
     * connects. Every exception becomes an ExecException.
     */
    private static Connection openConnection(String key) throws ExecException
    {
        try
        {
            DataSource ds = StringUtil.lookupDataSource( key );
            if ( ds != null)
            {
                String driver = getDriverClassName(ds);

                if (!isEmpty(driver))
                    Class.forName(driver);

                return ds.getConnection();
            }

            String databaseUrl = (String) System.getenv().get(key);
            if (databaseUrl == null || databaseUrl.length() == 0)
            {
                return null;
            }


            String driver = getDriverForUrl(databaseUrl);

            if (!isEmpty(driver ) )
            {
                Class.forName(driver);
            }

            Connection conn = DriverManager.getConnection(databaseUrl);
            return conn;
        }
        catch (Exception ex)
        {
            throw new ExecException( "DatabaseConnection", ExceptionFormatter.format(ex));
        }
    }

    /**
     * Returns null unless a context, a configured Session.databaseOperation and a non-blank script
     * are all present. The operation runs in a child context with a copied session state whose
     * source is cleared. It receives type "database" and the script, and the "data" value of its
     * first result is returned.
     */
    public static String executeDatabaseScript(ScriptContext context, String script)
            throws ExecException
    {
        String result = null;
        if (context == null || Platform.isBlank(Session.databaseOperation) || Platform.isBlank(script))
            return result;

        ScriptContext findContext = context.createChild(context.getOwner(), context.config, context.options);
        findContext.state = SessionState.copyOf(context.state);
        findContext.state.source = null;
        ProcessContext findOperation = new ScriptOperations(findContext);
        InvokeParams ip = findOperation.createParams();
        ip.setValue("type", "database");
        ip.setValue("script", script);

        InvokeParams[] ips = findOperation.callAndFetch(Session.databaseOperation, ip);
        if ((ips != null) && ips.length > 0)
        {
            if (ips[0] != null)
                result = ips[0].getValue("data");
        }
        return result;
    }

    /**
     * Maps a JDBC URL to a driver class name by prefix or substring tests in a fixed order, and
     * the first match wins. In the first branch, the choice between client and embedded driver
     * depends on whether "//" follows the subprotocol. An unrecognized URL gives null, and
     * openConnection then loads no driver class.
     */
    public static String getDriverForUrl(String databaseUrl)
    {
        String driver = null;

        if( databaseUrl.startsWith("jdbc:derby:") )
        {
            if( databaseUrl.startsWith("jdbc:derby://") )
                driver = "org.apache.derby.jdbc.ClientDriver";
            else
                driver = "org.apache.derby.jdbc.EmbeddedDriver";
        }
        else if( databaseUrl.startsWith("jdbc:sqlserver:") )
        {
            driver = "com.microsoft.sqlserver.jdbc.SQLServerDriver";
        }
        else if (databaseUrl.contains("jdbc:google:"))
        {
           driver = "com.google.cloud.sql.Driver";
        }
        else if (databaseUrl.contains("jdbc:mysql:"))
        {
           driver = "cdata.jdbc.mysql.MySQLDriver";
        }
        else if (databaseUrl.contains("jdbc:oracle:"))
        {
           driver = "oracle.jdbc.OracleDriver";
        }
        else if (databaseUrl.contains("jdbc:sqlite:"))
        {
           driver = "org.sqlite.JDBC";
        }
        else if (databaseUrl.contains("jdbc:postgresql:"))
        {
            driver = "org.postgresql.Driver";
        }
        else if (databaseUrl.contains("jdbc:cdata:postgresql:"))
        {
            driver = "cdata.jdbc.postgresql.PostgreSQLDriver";
        }
        else if (databaseUrl.contains("jdbc:db2:"))
        {
           driver = "com.ibm.db2.jcc.DB2Driver";
        }
        else if (databaseUrl.contains("jdbc:cdata:mysql:"))
        {
            driver = "cdata.jdbc.mysql.MySQLDriver";
        }
        return driver;
    }

    /**
     * errorCode[0] is an out value. It stays 0 unless a rejection sets 403 for an origin problem
     * or 405 for a method problem; each rejection logs its message and then throws an
     * ExecException. Only an OPTIONS preflight returns true, after all headers are set and the
     * output format is switched to raw response bytes. Other requests get the origin and
     * credentials headers and return false.
     */
    public static boolean handleCors( InvokeContext context, InvokeParams params, ScriptOperations process, int[] errorCode )
    throws ExecException
    {
        final String CORS_ALLOW_ALL_DOMAINS = "CORSAllowAllDomains";
        final String X_REQUEST_HEADERS = "Access-Control-Request-Headers";

        errorCode[ 0 ] = 0;

        // CORS
        if ( !Platform.toBoolOrDefault (params.getValue ("EnableCORS"), false))
        {
           return false;
        }

        // if CORS is enabled, try to find the Origin that contacted us
        RequestInfo requestInfo = ContextHolder.getTrace().getRequest();
        String method = requestInfo.getMethod();
        String requestOrigin = requestInfo.getHeader("Origin");

        // Read CORS options from the params
        String configOriginList = params.getValue("CORSAllowOrigin");
        String configAllowedMethods = params.getValue("CORSAllowMethods");
        String beforeReturnError = null;
        String strApplyCORS = null;
        boolean isCORSEnableForAllDomains = Platform.toBoolOrDefault (params.getValue(CORS_ALLOW_ALL_DOMAINS), false);

        // A request with no Origin header skips the origin and method checks and gets no
        // Access-Control-Allow-Origin header.
        if ( !Platform.isBlank (requestOrigin) )
        {
            // only return an origin if it has a match in the configured Allow-Origin list
            // Note: an empty configured origin list is interpreted as an error
            if(isCORSEnableForAllDomains == true)
            {
                // CORS across all domains is enabled: echo the requesting origin
                strApplyCORS = requestOrigin;
            }
            else if (Platform.isBlank (configOriginList))
            {
                errorCode[ 0 ] = 403;
                beforeReturnError = "CORS Error: The 'Access-Control-Allow-Origin' is empty. Please check your CORS settings";
            }
            else if(configOriginList.equals("*") == false)
            {
                // Listed origins are compared with Platform.matches. A configured list of exactly
                // "*" sends "*" itself as the allowed origin instead of echoing the request's
                // origin.
                String[] apOriginList = Platform.splitWithOptions (configOriginList, true, ',',  false, true);

                // Assume there's no match. If there is, strApplyCORS will be set to the matching origin
                for( int idx = 0; (apOriginList != null) && idx < apOriginList.length; idx++ )
                {
                    if( Platform.matches( requestOrigin, apOriginList[ idx ] ) )
                    {
                        strApplyCORS = requestOrigin;
                        break;
                    }
                }

                if(strApplyCORS == null)
                {
                    // Reject the request, indicating an invalid CORS origin
                    errorCode[ 0 ] = 403;
                    beforeReturnError = "CORS Error: 403 Forbidden. "
                                        + "The 'Access-Control-Allow-Origin' does not contain the origin '"
                                        + requestOrigin + "'. Please check your CORS settings";
                }
            }
            else
            {
                strApplyCORS = configOriginList;
            }

            if (!Platform.isBlank(beforeReturnError))
            {
                LogSink logSink = (LogSink) process.getService("log.service");
                logSink.logMessage(beforeReturnError);
                throw new ExecException("CORS Error", beforeReturnError);
            }

            // if Allowed Methods is specified, validate the request method
            if ( !Platform.isBlank (configAllowedMethods ) &&
                 !configAllowedMethods.contains( method ) )
            {
                // Reached when a method list is configured and the method is not a substring of
                // it: with "GET,POST", "POST" passes and "PUT" gets 405.
                errorCode[ 0 ] = 405;

                beforeReturnError = "CORS Error: The HTTP method '" + method +
                                    "' is not allowed. The 'Access-Control-Allow-Methods'" +
                                    " does not contain the method '" + method + "'. Please check your CORS settings";

                LogSink logSink = (LogSink) process.getService("log.service");
                logSink.logMessage(beforeReturnError);
                throw new ExecException("CORS Error", beforeReturnError);
            }
        }

        // All basic validations have passed, add the headers needed for all CORS requests
        InvokeParams headers = context.getSection("_httpheaders");
        final String strCORSAllowCredentials = params.getValue("CORSAllowCredentials");

        if(Platform.isBlank(strApplyCORS) == false)
        {
            headers.setValue("Access-Control-Allow-Origin", strApplyCORS);
        }

        // Credentials are allowed only when the setting reads "true", in any case.
        if ("true".equalsIgnoreCase(strCORSAllowCredentials))
        {
            headers.setValue("Access-Control-Allow-Credentials", "true");
        }

        // Detect if this is a preflight request
        if (Platform.matches(method, "options"))
        {
            if (Platform.isBlank(params.getValue("CORSAllowMethods")) == false)
            {
                headers.setValue("Access-Control-Allow-Methods",
                        params.getValue("CORSAllowMethods"));
            }
        }
        else
        {
            return false;
        }

        String strAllowedHeaderList = requestInfo.getHeader(X_REQUEST_HEADERS);
        String strConfigHeaderList = params.getValue("CORSAllowHeaders");

        // Only a configured "*" together with a client-sent Access-Control-Request-Headers echoes
        // the client's list. Otherwise the configured list is sent, after unmatched client headers
        // are reported.
        if (Platform.isBlank(strConfigHeaderList) == false && strConfigHeaderList.equals("*")
                && strAllowedHeaderList != null)
        {
            // pass through the client's list
            headers.setValue("Access-Control-Allow-Headers", strAllowedHeaderList);
        }
        else
        {
            // warn when the client's list has headers outside the configured list
            checkCorsHeaders(process, strAllowedHeaderList, strConfigHeaderList);
            headers.setValue("Access-Control-Allow-Headers", strConfigHeaderList);
        }

        // Max-Age and "Vary: Origin" are added together, and only when a max age is configured.
        if (!Platform.isBlank(params.getValue("CORSMaxAge")))
        {
            headers.setValue("Access-Control-Max-Age", 
                             params.getValue("CORSMaxAge"));
            headers.setValue("Vary", "Origin");
        }

        InvokeParams context2 = context.getSection( "_context" );
        if (Platform.matches(method, "options"))
        {
            context2.setValue( "settings:outputFormat", "raw_response_bytes");
            return true;
        }

        return false;
    }

    /**
     * Compares header names case-insensitively and logs a warning for the first client header
     * missing from the configured list, then stops, so a call logs at most one warning. Either
     * list coming back null skips the check.
     */
    private static void checkCorsHeaders( ProcessContext process, String strClientList, String strServerList )
    {
        HashMap dict = new HashMap();
        String[] acceptedList = Platform.split( strClientList, true, "," );
        String[] allowedList = Platform.split( strServerList, true, "," );

        if( (allowedList == null) || (acceptedList == null) )
        {
            return;
        }

        for( String allowedHeader : allowedList )
        {
            dict.put( allowedHeader.toLowerCase(), allowedHeader );
        }

        for( String acceptedHeader : acceptedList )
        {
            if( dict.containsKey( acceptedHeader.toLowerCase() ) == false )
            {
                String warning = "The header '" + acceptedHeader + "' is not allowed. The 'Access-Control-Allow-Headers' list does not contain the header '" + acceptedHeader + "'. Please check your CORS settings";
                ((LogSink) process.getService( "log.service" )).logEntry( "warning", warning );
                break;
            }
        }
    }

    public static void clearServerItems (ItemNode headers) throws ExecException
    {
        if (headers != null)
        {
            headers.remove("server:*");
        }
    }

    /**
     * Blank input gives -1. Numeric input is taken as the mask itself, or -1 if it cannot be
     * parsed. Otherwise each recognized name, separated by commas, semicolons or whitespace, sets
     * a pair of adjacent bits; unknown names are ignored, and -1 is returned when none is
     * recognized. "tls1.2, tlsv1.3" sets bits 10 to 13, giving 15360.
     */
    public static int parseSslProtocols(String protocolList)
    {
        int mask = -1;
        int flags = 0;
        
        if (Platform.isBlank(protocolList) == false)
        {
            if (Platform.isNumeric(protocolList) == true)
            {
                try
                {
                    mask = Platform.parseIntOr(protocolList, -1);
                }
                catch (Throwable exc)
                {
                }
            }
            else
            {
                String entries[] = null;
                int entryIndex, entryMax;
                
                entries = Platform.splitWithOptions(protocolList, true, new char [] { ',', ';', ' ', '\t', '\n' }, false, true);
                entryMax = entries.length;
                
                for (entryIndex = 0; entryIndex < entryMax; ++entryIndex)
                {
                    String entry = Platform.lowerCase(entries[entryIndex]);
                    
                    if (entry.equals("sslv2") || entry.equals("ssl2"))
                    {
                        flags |= (1 << 2) | (1 << 3);
                    }
                    else if (entry.equals("sslv3") || entry.equals("ssl3"))
                    {
                        flags |= (1 << 4) | (1 << 5);
                    }
                    else if (entry.equals("tlsv1.0") || entry.equals("tls1.0") || entry.equals("tls1") || entry.equals("tlsv1"))
                    {
                        flags |= (1 << 6) | (1 << 7);
                    }
                    else if (entry.equals("tlsv1.1") || entry.equals("tls1.1"))
                    {
                        flags |= (1 << 8) | (1 << 9);
                    }
                    else if (entry.equals("tlsv1.2") || entry.equals("tls1.2"))
                    {
                        flags |= (1 << 10) | (1 << 11);
                    }
                    else if (entry.equals("tlsv1.3") || entry.equals("tls1.3"))
                    {
                        flags |= (1 << 12) | (1 << 13);
                    }
                }
                
                if (flags != 0)
                {
                    mask = flags;
                }
            }
        }
        
        return mask;
    }
    
    /**
     * Splits the header value on commas, one address per hop. When the first entry contains '=',
     * each entry is read as ';'-separated key=value pairs and the value of its "for" key is kept,
     * or "unknown" when there is none: "proto=http;for=h" gives "h".
     */
    public static String[] parseForwardedFor( String strForwardedFor )
    {
        if( Platform.isBlank( strForwardedFor ) == false )
        {
            String[] result = Platform.splitBy( strForwardedFor, "," );
            
            if (result != null && result.length > 0)
            {
                if (result[0].contains("=") == true)
                {
                    Vector converted = new Vector();
                    
                    for (int i = 0; i < result.length; i++)
                    {
                        String[] pairs = Platform.split(result[i], ';');
                        boolean found = false;
                        if (pairs != null && pairs.length > 0)
                        {
                            for (int j = 0; j < pairs.length; j++)
                            {
                                String pair = pairs[j];
                                
                                if (Platform.isBlank(pair) == false)
                                {
                                    int sep = pair.indexOf('=');
                                    
                                    if (sep > -1 && pair.length() > (sep + 1))
                                    {
                                        String key = pair.substring(0, sep);
                                        String val = pair.substring(sep + 1);
                                        
                                        if (Platform.matches(key, "for") == true)
                                        {
                                            converted.add(val);
                                            found = true;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                        
                        if (found == false)
                        {
                            converted.add("unknown");
                        }
                    }
                    
                    result = (String[]) converted.toArray(new String[0]);
                }
                
                // A port is removed where the colon count shows one: two parts (host:port), nine
                // parts (eight IPv6 groups plus a port), or a "]:" sequence. Enclosing brackets
                // are then dropped, so "[x:y]:443" gives "x:y" and "h:80" gives "h". A blank
                // header gives an empty array.
                for( int i = 0; i < result.length; i++ )
                {
                    if( Platform.isBlank( result[ i ] ) == false )
                    {
                        String[] ipPort = Platform.split( result[ i ], ':' );

                        if( ipPort != null )
                        {
                            if( ( ipPort.length == 2 ) || ( ipPort.length == 9 ) || ( result[ i ].contains( "]:" ) ) )
                            {
                                result[ i ] = result[ i ].substring( 0,  result[ i ].lastIndexOf( ':' ) );
                            }
                        }

                        if( result[ i ].startsWith( "[" ) && result[ i ].endsWith( "]" ) )
                        {
                            result[ i ] = result[ i ].substring( 1, result[ i ].length() - 1 );
                        }
                    }
                }

                return result;
            }
        }

        return new String[]{};
    }

    /**
     * Reads HTTPForwardedHeader from the "_settings" section of the "language.service"; null when
     * the section or the value is absent.
     */
    public static String getForwardedHeaderName( ProcessContext process ) throws ExecException
    {
        InvokeContext langSvc = (InvokeContext) process.getService("language.service");
        InvokeParams settings = langSvc.getSection( "_settings" );
        String configuredHeader = null;

        if( settings != null )
        {
            configuredHeader = settings.getValue( "HTTPForwardedHeader" );
        }

        return configuredHeader;
    }

    /**
     * A fixed UTF-8 reader that drops a U+FEFF char read while skipBom is still set; skipBom is
     * cleared only after a mark has been dropped.
     */
    private static class BomSkippingReader extends InputStreamReader
    {
        private boolean skipBom = true;

        public BomSkippingReader(InputStream input)
                throws UnsupportedEncodingException
        {
            super(input, "UTF-8");
        }

        /**
         * When the mark is read, the char after it is returned in its place.
         */
        @Override
        public int read() throws IOException
        {
            int next = super.read();
            if (skipBom && next == 0xFEFF)
            {
                // Have read BOM so now return next char
                next = super.read();
                skipBom = false;
            }
            return next;
        }

        /**
         * While skipBom is set, a bulk read first takes one char through read() so that the mark
         * check applies, then fills the rest with a normal bulk read. The count returned is that
         * bulk count plus one, or 1 when the bulk read returns nothing or end of stream. The
         * bounds checks follow the Reader contract and run only on this path.
         */
        @Override
        public int read(char[] buffer, int offset, int length)
                throws IOException
        {
            if (!skipBom)
            {
                return super.read(buffer, offset, length);
            }
            else if (offset < 0 || offset > buffer.length || length < 0
                    || offset + length > buffer.length)
            {
                throw new IndexOutOfBoundsException();
            }
            else if (length == 0)
            {
                return 0;
            }

            int next = read();
            if (next == -1)
            {
                return -1;
            }
            buffer[offset] = (char) next;
            if (length == 1)
            {
                return 1;
            }

            int read = super.read(buffer, offset + 1, length - 1);
            return read > 0 ? read + 1 : 1;
        }
    }
}
