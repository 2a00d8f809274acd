/*
 * Registers itself with DriverManager when the class loads and, for URLs that carry the driver
 * prefix, merges the given Properties and the URL's connection string into one ConnectionConfig,
 * which SynapseConnection then opens. The same parse feeds getPropertyInfo, and both version
 * numbers are read from the provider's Version text.
 */
package CaltaRia;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * The JDBC driver for URLs that begin with DriverInfo.urlPrefix, followed by a connection string
 * of Name=Value pairs separated by semicolons, e.g. jdbc:azuresynapse:Server=host;Port=1433;
 * User=name;Password=secret;Database=db.
 */
public class SynapseDriver implements Driver
{
    /**
     * Runs once when the class is initialized, so loading the class is enough to register; a
     * failed registration surfaces as ExceptionInInitializerError and leaves the class unusable.
     */
    static
    {
        try
        {
            DriverManager.registerDriver(new SynapseDriver());
        }
        catch (SQLException e)
        {
            throw new ExceptionInInitializerError(e);
        }
    }

    @Override
    public Connection connect(String url, Properties info) throws SQLException
    {
        // Returning null for a foreign URL follows the java.sql Driver contract and lets
        // DriverManager try the next driver.
        if (!acceptsURL(url))
            return null;
        return new SynapseConnection(parse(url, info));
    }

    /**
     * The properties given beside the URL, then the connection string of the URL, whose values
     * win.
     */
    static ConnectionConfig parse(String url, Properties info) throws SQLException
    {
        ConnectionConfig config = new ConnectionConfig();
        try
        {
            if (info != null)
            {
                // Properties go in first and the URL afterwards: e.g. info User=a with a URL
                // holding User=b ends with User=b.
                for (String name : info.stringPropertyNames())
                    config.set(name, info.getProperty(name));
            }
            // The text after the prefix is the connection string; a malformed one raises
            // IllegalArgumentException, which becomes SQLState HY024.
            config.applyConnectionString(url.substring(DriverInfo.urlPrefix.length()));
        }
        catch (IllegalArgumentException e)
        {
            throw new SQLException(e.getMessage(), "HY024");
        }
        return config;
    }

    @Override
    public boolean acceptsURL(String url) throws SQLException
    {
        return url != null && url.startsWith(DriverInfo.urlPrefix);
    }

    @Override
    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) throws SQLException
    {
        // Parses the URL the way connect does, so a malformed string throws HY024 here as well.
        return DriverInfo.getConnectionProperties().toPropertyInfo(parse(url, info));
    }

    @Override
    public int getMajorVersion()
    {
        // Version must be dot-separated integers, with at least two parts for getMinorVersion; the
        // first part is the major and the second the minor.
        return Integer.parseInt(DriverInfo.getProviderInfo("Version").split("\\.")[0]);
    }

    @Override
    public int getMinorVersion()
    {
        return Integer.parseInt(DriverInfo.getProviderInfo("Version").split("\\.")[1]);
    }

    @Override
    public boolean jdbcCompliant()
    {
        return false;
    }

    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException
    {
        throw new SQLFeatureNotSupportedException();
    }
}
