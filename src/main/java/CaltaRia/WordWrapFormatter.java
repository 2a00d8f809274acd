/*
 * Wraps a string into lines that fit a width where possible and joins them with a break string.
 * formatValue reads up to four optional arguments: width, break, cut and a break-point regex. It
 * then either splits at the last regex match inside each width-sized window or, when the regex is
 * empty, cuts fixed-width chunks. Whatever is left is appended last.
 */
package CaltaRia;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WordWrapFormatter extends FormatterBase
{
    @Override
    public String getDescription() {
        return "<rsb:info title='[rss:attr | wordwrap([integer_width][, break][, cut][, wrapexp])]' desc='Wraps a string to a given number of characters.'><ns prefix=String         name=http://www.formatters.example/formatters/string /><input name='width' desc='The optional number of characters at which the string will be wrapped.' default='75'/><input name='break' desc='The optional break parameter to be used to break the line.' default='\\n' /><input name='cut' desc='The optional boolean value that specifies whether to wrap the string at or before the specified width. Default is false.' default='false' values='true,false' /><input name='wrapexp' desc='The optional regex expression to be used as a breakable characters.  Default is space.' default=' '/><output desc='Wraps a string to a given number of characters using a string break character.'/></rsb:info>";
    }
    
    @Override
    public String formatValue(final String s, final String[] arguments) throws FeedException {
        int width = 75;
        String lineBreak = Platform.NEWLINE;
        boolean cut = false;
        String wrapExpression = " ";
        if (arguments != null) {
            if (arguments.length > 0) {
                width = Platform.toInt(arguments[0], width);
            }
            if (arguments.length > 1) {
                lineBreak = arguments[1];
            }
            if (arguments.length > 2) {
                cut = Platform.toBoolean(arguments[2], cut);
            }
            if (arguments.length > 3) {
                wrapExpression = arguments[3];
            }
        }
        // Width is held at 1 or more, so each fixed-width step removes at least one character.
        if (width < 1) {
            width = 1;
        }
        // Input no longer than the width, and an empty break string, both return the input
        // unchanged.
        if (width >= s.length()) {
            return s;
        }
        if (Platform.isNullOrEmpty(lineBreak)) {
            return s;
        }
        String remaining = s;
        final StringBuilder sb = new StringBuilder();
        if (!Platform.isNullOrEmpty(wrapExpression)) {
            // The argument is compiled as a regular expression, so characters such as "." or "|"
            // act as regex syntax.
            final Pattern pattern = Pattern.compile(wrapExpression);
            while (remaining.length() > width) {
                int lastBreak = -1;
                final Matcher matcher = pattern.matcher(remaining.substring(0, width));
                // Keeps the start of the last match: for "the quick brown fox" at width 10, spaces
                // match at 3 and 9, so the line is "the quick" and "brown fox" is left over.
                while (matcher.find()) {
                    lastBreak = matcher.start();
                }
                // A match at position 0 drops one leading character, and the window is tried
                // again.
                if (lastBreak == 0) {
                    remaining = remaining.substring(1);
                }
                else {
                    if (lastBreak > 0) {
                        if (sb.length() > 0) {
                            sb.append(lineBreak);
                        }
                        sb.append(remaining.substring(0, lastBreak));
                        // Only the single character at the match start is dropped, whatever the
                        // length of the match.
                        remaining = remaining.substring(lastBreak + 1);
                    }
                    else if (cut) {
                        if (sb.length() > 0) {
                            sb.append(lineBreak);
                        }
                        sb.append(remaining.substring(0, width));
                        remaining = remaining.substring(width);
                    }
                    else {
                        // No break inside the width: break at the first match beyond it.
                        final Matcher nextMatcher = pattern.matcher(remaining);
                        int start;
                        if (nextMatcher.find()) {
                            start = nextMatcher.start();
                        }
                        else {
                            start = -1;
                        }
                        // With no later match the loop ends and the rest is appended unbroken, so
                        // "abcdefghijkl" at width 5 without cut comes back whole.
                        if (start <= 0) {
                            break;
                        }
                        if (sb.length() > 0) {
                            sb.append(lineBreak);
                        }
                        sb.append(remaining.substring(0, start));
                        remaining = remaining.substring(start + 1);
                    }
                }
            }
        }
        else {
            while (remaining.length() > width) {
                if (sb.length() > 0) {
                    sb.append(lineBreak);
                }
                sb.append(remaining.substring(0, width));
                remaining = remaining.substring(width);
            }
        }
        // The leftover text goes after a break unless nothing has been written yet.
        if (remaining.length() > 0) {
            if (sb.length() > 0) {
                sb.append(lineBreak);
            }
            sb.append(remaining);
        }
        return sb.toString();
    }
}
