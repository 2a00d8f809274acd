/*
 * Reformats text by parsing it with reader, using the stored start index and length, and then
 * rendering the parsed object with formatter. The constructor switches both given Numbers
 * instances to lenient mode.
 */
package CaltaRia;

class ResultFormatter {

    private Numbers formatter;
    private Numbers reader;
    private int startIndex;
    private int length;


    public ResultFormatter(Numbers formatter, Numbers reader, int startIndex, int length) {
        this.formatter = formatter;
        this.formatter.setLenient(true);

        this.reader = reader;
        this.reader.setLenient(true);

        this.startIndex = startIndex;
        this.length = length;
    }

    public String format(String s) throws ExecException {
        Object value = reader.parse(s, startIndex, length);

        return formatter.format(value);
    }
}
