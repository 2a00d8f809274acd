/*
 * Reads BatchSize and RemarksReporting from the client config once, at construction, into a
 * Settings object; getSettings hands out the same mutable instance each time.
 */
package CaltaRia;

/**
 * The settings of a connection that its statements read.
 */
class ConnectionOptions
{
    private final Settings settings = new Settings();

    public ConnectionOptions(ClientConfig config)
    {
        String batchSize = config.get("BatchSize");
        // Blank gives 0; other text is trimmed and parsed, and non-numeric text throws
        // NumberFormatException.
        settings.batchSize = Platform.isBlank(batchSize) ? 0 : Integer.parseInt(batchSize.trim());
        // One property feeds both, so column and table comments always come from the same extended
        // property.
        settings.columnCommentProperty = settings.tableCommentProperty = config.get("RemarksReporting");
    }

    public Settings getSettings()
    {
        return settings;
    }

    static final class Settings
    {
        /** Items sent in one batch; 0 sends all in one */
        public int batchSize;
        /** The extended property (such as MS_Description) that holds column and table comments */
        public String columnCommentProperty, tableCommentProperty;
    }
}
