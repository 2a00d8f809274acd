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
        settings.batchSize = Platform.isBlank(batchSize) ? 0 : Integer.parseInt(batchSize.trim());
    }

    public Settings getSettings()
    {
        return settings;
    }

    static final class Settings
    {
        /** Items sent in one batch; 0 sends all in one */
        public int batchSize;
    }
}
