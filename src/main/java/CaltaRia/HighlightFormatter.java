/*
 * Formatter that wraps every whole-word, case-insensitive occurrence of a keyword in a
 * yellow-background HTML span. getDescription returns the info markup describing the single
 * keyword input, and formatValue does the replacement.
 */
package CaltaRia;

import java.util.regex.Matcher;

/**
 * This formatter wraps occurrences of a keyword in a highlighted HTML span.
 */
public class HighlightFormatter extends FormatterBase {

    @Override
    public String getDescription() {
        StringBuilder buffer;

        buffer = new StringBuilder();
        buffer.append("<rsb:info title='[rss:attr | ").append(Platform.nameOf(this)).append("(keyword)]'");
        buffer.append(" desc='Highlights occurrences of the specified keyword for easier viewing.'>");
        buffer.append("<ns prefix=HTML             name=http://www.sample.example/formatters/html />");
        buffer.append("<input name='keyword' desc='The keyword to highlight.' required='true'/>");
        buffer.append("<output desc='The highlighted HTML string.' />");
        buffer.append("</rsb:info>");
        return buffer.toString();
    }

    @Override
    public String formatValue(String textToHighlight, String[] parameters) throws ExecException {
        String replacement, retval;

        // A missing parameter is an error, while an empty keyword returns the text unchanged.
        if (parameters.length < 1) {
            throw new ExecException(Platform.nameOf(this), "You must set one parameter.");
        }

        if (Platform.isNullOrEmpty(parameters[0]))
            return textToHighlight;

        // The span shows the keyword as given and XML-escaped, not the matched text.
        replacement = "<span style='background-color:#FFFF00'>" + StringUtil.escapeXml(parameters[0]) + "</span>";

        // Example: keyword "cat" on "Cat category" replaces only "Cat" with a span containing
        // "cat". escapeRegex makes the keyword literal, and quoteReplacement stops '$' and '\' in
        // the span being read as group references.
        retval = textToHighlight.replaceAll("\\b(?i)" + Platform.escapeRegex(parameters[0]) + "\\b", Matcher.quoteReplacement(replacement));

        return retval;
    }

}
