package CaltaRia;

/**
 * Stand-in for an http(s) operation made through the remote engine (Session.remoteHttp); there is no remote
 * engine here, so it is made as a LocalCall.
 */
public class RemoteCall extends LocalCall
{
	public RemoteCall(String url)
	{
		super(url);
	}
}
