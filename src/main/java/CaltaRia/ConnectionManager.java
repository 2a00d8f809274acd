/*
 * The only connector source here: getProvider accepts just the driver's own product name and
 * returns this instance, and getInfo describes the driver from DriverInfo constants.
 */
package CaltaRia;

/**
 * The connectors of this installation, by provider name: the JDBC driver, under its product name
 * (DriverInfo), with or without spaces.
 */
public class ConnectionManager implements ConnectorSource
{
	public static final ConnectionManager INSTANCE = new ConnectionManager();

	public Object getProvider(String name) throws FeedException
	{
		// Spaces are dropped and case is ignored, so "my driver" matches a product name
		// "MyDriver"; null or any other name throws FeedException.
		if (name == null || !name.replace(" ", "").equalsIgnoreCase(DriverInfo.productName.replace(" ", ""))) {
			throw new FeedException("rsb:connector", "Unknown provider " + name + ".");
		}
		return this;
	}

	public ConnectorInfo getInfo(String name)
	{
		ConnectorInfo info = new ConnectorInfo();
		SynapseDriver driver = new SynapseDriver();
		info.company = DriverInfo.vendorName;
		info.configuration = DriverInfo.urlPrefix;
		info.copyright = DriverInfo.copyrightNotice;
		info.description = "JDBC driver for " + DriverInfo.productName + ".";
		info.product = DriverInfo.productName;
		info.title = DriverInfo.productName;
		// A new driver object is created only to read its major and minor version, which are
		// joined with the build id as major.minor.build.
		info.version = driver.getMajorVersion() + "." + driver.getMinorVersion() + "." + DriverInfo.buildId;
		info.platforms = "Java";
		info.jarPath = DriverInfo.jarFileName;
		info.keywords = "jdbc, tds";
		info.url = DriverInfo.vendorUrl;
		return info;
	}
}
