package CaltaRia;

/**
 * Stand-in for the client of a remote engine server at the session's server address. No remote engine is
 * part of this project: the client holds the address for the code that asks for it.
 */
public class RemoteClient implements Client
{
	private String serverUrl;
	private SessionLog transport;

	public RemoteClient(String serverUrl, SessionLog transport)
	{
		this.serverUrl = serverUrl;
		this.transport = transport;
	}

	public String getServerUrl() { return serverUrl; }
}
