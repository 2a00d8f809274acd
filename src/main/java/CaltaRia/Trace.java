package CaltaRia;

import javax.servlet.http.HttpServletRequest;

/**
 * One web request as the script engine sees it: its user, roles and the application folder
 * that "~" stands for.
 */
public class Trace
{
    private HttpServletRequest request;
    private TraceResponse response;

    public Trace(HttpServletRequest request)
    {
        this.request = request;
    }

    public Trace(HttpServletRequest request, javax.servlet.http.HttpServletResponse response)
    {
        this.request = request;
        this.response = response == null ? null : new TraceResponse(response);
    }

    /**
     * The response of the request, or null when the host gave none.
     */
    public TraceResponse getResponse()
    {
        return this.response;
    }

    /**
     * The authenticated user's name, or null.
     */
    public String getUser()
    {
        return this.request.getRemoteUser();
    }

    public String getUserName() { return getUser(); }

    public boolean hasUserName()
    {
        return getUserName() != null && getUserName().length() > 0;
    }

    /**
     * Whether the request was authenticated, so that a refused access is forbidden (403)
     * rather than a call to authenticate (401).
     */
    public boolean isForbidden()
    {
        return this.request.getAuthType() != null;
    }

    public boolean matchesRole(String role)
    {
        return this.request.isUserInRole(role);
    }

    /**
     * The path with a leading "~" replaced by the application folder ("." when the container
     * has no folder for it).
     */
    public String resolveTilde(String path)
    {
        if (path == null || !path.startsWith("~")) {
            return path;
        }
        String root = this.request.getServletContext().getRealPath("/");
        if (root == null) {
            root = ".";
        }
        String rest = path.substring(1);
        if (root.endsWith("/") || root.endsWith("\\")) {
            root = root.substring(0, root.length() - 1);
        }
        return rest.length() == 0 || rest.startsWith("/") || rest.startsWith("\\") ? root + rest : root + "/" + rest;
    }

    public String getRealPath(String path) { return resolveTilde(path); }

    /**
     * The request as the script engine reads it.
     */
    public RequestInfo getRequest()
    {
        return new RequestInfo(this.request);
    }
}
