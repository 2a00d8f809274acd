/*
 * Gathers the string helpers the rest of the code uses: charset conversion and Base64 that report
 * failures as FeedException, lenient int and boolean parsing with defaults, XML escaping, byte XOR
 * and SQL quoting. Null handling differs from method to method, so each method's contract matters
 * to callers.
 */
package CaltaRia;

import java.text.NumberFormat;
import java.util.Hashtable;

public class StringUtils
{    
    /**
     * The charset name that base64EncodeUtf8 encodes with.
     */
    public static final String UTF8 = "utf-8";

    /**
     * Only null or zero length counts as empty; whitespace does not.
     */
    public static boolean isEmpty( String value )
    {
        return ( value == null || value.length() <= 0 );
    }

    /**
     * Null gives null; an unsupported charset becomes a FeedException.
     */
    public static byte[] getBytes( String value, String charset ) throws FeedException
    {
        if( value == null )
            return null;
        try
        {
            return value.getBytes( charset );
        }
        catch( Exception x )
        {
            throw new FeedException( "getBytes", SqlError.messageOf( x ) );
        }
    }

    public static String decodeString( byte[] data, String charset ) throws FeedException
    {
        if( data == null )
            return null;
        // Decodes the whole array through the overload that takes a range.
        return decodeString( data, 0, data.length, charset );
    }

    public static String decodeString( byte[] data, int offset, int len, String charset ) throws FeedException
    {
        if( data == null )
            return null;
        // A bad offset or length also ends up as a FeedException, since every exception is caught.
        try
        {
            return new String( data, offset, len, charset );
        }
        catch( Exception e )
        {
            throw new FeedException( "getString", SqlError.messageOf( e ) );
        }
    }

    public static String base64EncodeUtf8( String value ) throws FeedException
    {
        // A null value gives null bytes, so the result is "" rather than an error.
        byte[] data = StringUtils.getBytes( value, UTF8 );
        return base64Encode( data );
    }

    /**
     * Null and empty input both give "", not null.
     */
    public static String base64Encode( byte[] value ) throws FeedException
    {
        if( value == null || value.length <= 0 )
            return "";

        try
        {
            // A failure carries the exception's own message, unlike getBytes, which uses
            // SqlError.messageOf.
            return Platform.encodeBase64( value );
        }
        catch( Exception x )
        {
            throw new FeedException( "Base64Encode", x.getMessage() );
        }
    }

    /**
     * Parsing uses the default locale's NumberFormat, which reads a leading number and ignores the
     * rest. "12abc" gives 12 and "3.9" gives 3.
     */
    public static int parseIntOrDefault( String param, int rc ) throws FeedException
    {
        // Null or "" returns the default, but a blank string goes on to the parser and fails,
        // because the parser does not skip leading spaces.
        if( StringUtils.isEmpty( param ) )
            return rc;
        try
        {
            NumberFormat nf = NumberFormat.getInstance();
            Number n = nf.parse( param );

            // intValue narrows, so "3000000000" gives -1294967296, and in a locale whose decimal
            // separator is a comma "1,5" gives 1.
            return n.intValue();

        }
        catch( Exception e )
        {
            // Any failure, including a ParseException for text that starts with no number, becomes
            // this FeedException.
            throw new FeedException( "getValueAsInt", "Error parsing int value [" + param + "]." );
        }
    }

    /**
     * Matching is case-insensitive after trimming. A blank string is not empty by isEmpty, so it
     * trims to "" and throws.
     */
    public static boolean parseBooleanValue( String param, boolean dValue ) throws FeedException
    {
        if( StringUtils.isEmpty( param ) )
            return dValue;

        param = param.trim().toLowerCase();
        if( param.equals( "1" ) || param.equals( "y" ) || param.equals( "yes" ) || param.equals( "true" ) )
            return true;
        if( param.equals( "0" ) || param.equals( "n" ) || param.equals( "no" ) || param.equals( "false" ) )
            return false;

        // The message shows the text after trimming and lower-casing.
        throw new FeedException( "getValueAsBool", "Error parsing boolean value [" + param + "]." );
    }

    public static String defaultIfEmpty( String value, String dValue )
    {
        // A blank string is not empty, so it is returned as it is.
        return StringUtils.isEmpty( value ) ? dValue : value;
    }

    /**
     * Built on the first escapeXml call and reused after that.
     */
    private static Hashtable xmlEntities = null;

    /**
     * Keys are decimal character codes as strings, so "a<b" becomes "a&lt;b". value must not be
     * null.
     */
    public static String escapeXml( String value )
    {
        if( xmlEntities == null )
        {
            xmlEntities = new Hashtable();
            xmlEntities.put( "39", "&apos;" ); // 'single quote
            xmlEntities.put( "34", "&quot;" ); // "double 
            xmlEntities.put( "38", "&amp;" );
            xmlEntities.put( "60", "&lt;" );
            xmlEntities.put( "62", "&gt;" );
        }

        StringBuffer sb = new StringBuffer();
        for( int i = 0; i < value.length(); i++ )
        {
            char c = value.charAt( i );
            // The char's code as a decimal string is the lookup key: '&' is 38 and becomes &amp;.
            int k = c;
            if( xmlEntities.containsKey( ( "" + k ) ) )
                sb.append( xmlEntities.get( "" + k ) );
            else
                sb.append( c );
        }

        return sb.toString();
    }

    /**
     * The result has first's length, and second repeats cyclically: with 3 and 2 bytes, second is
     * used at indices 0, 1, 0. A null or empty side gives an empty array.
     */
    public static byte[] xorBytes( byte[] first, byte[] second )
    {
        if( first == null || first.length == 0 )
            return new byte[0];
        if( second == null || second.length == 0 )
            return new byte[0];

        byte[] result = new byte[first.length];
        int n = first.length;
        for( int i = 0; i < n; i++ )
        {
            result[i] = (byte)( first[i] ^ second[i % second.length] );
        }
        return result;
    }

    /**
     * The text between the two quotes, each closing quote in it doubled: a]b with brackets gives
     * [a]]b]. Null stays null.
     */
    public static String wrap(String s, String lq, String rq)
    {
        return s == null ? null : lq + s.replace(rq, rq + rq) + rq;
    }

    /**
     * Appends the value as a SQL string literal, its single quotes doubled.
     */
    public static void appendValue(StringBuilder sql, String value)
    {
        // value must not be null; it's becomes 'it''s'.
        sql.append('\'').append(value.replace("'", "''")).append('\'');
    }
}
