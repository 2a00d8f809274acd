/*
 * Holds six OAuth and proxy settings as plain strings. from copies them out of a ProcessContext by
 * property name, and the getters and setters read and change them afterwards with no checks.
 * Nothing is parsed, so values such as proxy_auto stay text.
 */
package CaltaRia;

/**
 * The OAuth settings of a connection, read from the input of the operation that configures it.
 */
public class Configuration
{
	private String version, grantType, proxyAuto, proxyAuthScheme, proxySslType, firewallType;

	public static Configuration from(ProcessContext context) throws ExecException
	{
		Configuration c = new Configuration();
		// Each field takes whatever getProperty returns for its key; no default or validation is
		// applied here, so a missing property keeps that return value.
		c.version = context.getProperty("version");
		c.grantType = context.getProperty("grant_type");
		c.proxyAuto = context.getProperty("proxy_auto");
		c.proxyAuthScheme = context.getProperty("proxy_authscheme");
		c.proxySslType = context.getProperty("proxy_ssltype");
		c.firewallType = context.getProperty("firewall_type");
		return c;
	}

	public String getVersion() { return version; }
	public void setVersion(String version) { this.version = version; }
	public String getGrantType() { return grantType; }
	public void setGrantType(String grantType) { this.grantType = grantType; }
	public String getProxyAuto() { return proxyAuto; }
	public void setProxyAuto(String proxyAuto) { this.proxyAuto = proxyAuto; }
	public String getProxyAuthScheme() { return proxyAuthScheme; }
	public void setProxyAuthScheme(String proxyAuthScheme) { this.proxyAuthScheme = proxyAuthScheme; }
	public String getProxySslType() { return proxySslType; }
	public void setProxySslType(String proxySslType) { this.proxySslType = proxySslType; }
	public String getFirewallType() { return firewallType; }
	public void setFirewallType(String firewallType) { this.firewallType = firewallType; }
}
