/*
 * Builds OAuth, admin-consent and sign-in URLs for a named cloud environment, and maps a host back
 * to an environment name. Each login URL starts from a host chosen by loginBaseFor, which a system
 * property can replace. Tenant, oauth2 and version segments are then appended. Graph hosts are
 * chosen separately and ignore that override. Names are compared with equals against upper-case
 * constants, so a null environment throws NullPointerException and callers should pass it through
 * normalize first.
 */
package CaltaRia;

/**
 * Registry of per-cloud OAuth endpoint URLs.
 */
public class AzureEndpoints
{
    public final static String ENVIRONMENT_KEY = "AzureEnvironment";

    /** The system property that points every login URL at another host, such as a local OAuth stand-in */
    public final static String LOGIN_URL_KEY = "CaltaRia.AzureLoginUrl";

    private static final String CHINA_LOGIN_URL = "https://login.chinacloudapi.cn/";
    private static final String USGOV_LOGIN_URL = "https://login.microsoftonline.us/";
    private static final String GLOBAL_LOGIN_URL = "https://login.microsoftonline.com/";
    private static final String GERMANY_LOGIN_URL = "https://login.microsoftonline.de/";

    private static final String CHINA_GRAPH_URL = "https://microsoftgraph.chinacloudapi.cn/";
    private static final String GLOBAL_GRAPH_URL = "https://graph.microsoft.com/";
    private static final String USGOV_GRAPH_URL = "https://graph.microsoft.us/";
    private static final String GERMANY_GRAPH_URL = "https://graph.microsoft.de/";
    private static final String USGOVDOD_GRAPH_URL = "https://dod-graph.microsoft.us/";

    /**
     * Only GLOBAL is public; the other names are matched exactly, so "china" selects the global
     * host unless normalize upper-cased it first.
     */
    public static final String GLOBAL = "GLOBAL";
    private static final String CHINA = "CHINA";
    private static final String USGOVT = "USGOVT";
    private static final String USGOVTDOD = "USGOVTDOD";
    private static final String GERMANY = "GERMANY";

    private static String loginBaseFor(String environment)
    {
        String baseUrl = GLOBAL_LOGIN_URL;
        // Any unrecognised name keeps the global host; USGOVTDOD shares the USGOVT login host.
        if (environment.equals(CHINA)) baseUrl = CHINA_LOGIN_URL;
        else if (environment.equals(GERMANY)) baseUrl = GERMANY_LOGIN_URL;
        else if (environment.equals(USGOVT)) baseUrl = USGOV_LOGIN_URL;
        else if (environment.equals(USGOVTDOD)) baseUrl = USGOV_LOGIN_URL;

        // The override replaces the base for every environment; later segments are appended
        // directly, so it needs its trailing slash.
        return System.getProperty(LOGIN_URL_KEY, baseUrl);
    }

    public static String normalize(String environment)
    {
        return Platform.valueOrDefault(environment, GLOBAL).toUpperCase();
    }

    public static String authorizeUrl(String environment, String tenant, int version)
    {
        String root = tenantBaseUrl(environment, tenant, version);
        return root + "authorize";
    }

    public static String tokenUrl(String environment, String tenant, int version)
    {
        String root = tenantBaseUrl(environment, tenant, version);
        return root + "token";
    }

    private static String tenantBaseUrl(String environment, String tenant, int version)
    {
        String baseUrl = loginBaseFor(environment);

        if (!Platform.isNullOrEmpty(tenant))
            baseUrl += tenant + "/";

        String root = baseUrl + "oauth2/";

        // Only version 2 adds a segment; any other number yields the v1 path.
        if (version == 2)
            root += "v2.0/";

        return root;
    }

    public static String adminConsentUrl(String environment, String tenant, int version)
    {
        // Unlike tenantBaseUrl there is no oauth2 segment: ("GLOBAL", "t1", 2) ends in
        // /t1/v2.0/adminconsent.
        String baseUrl = loginBaseFor(environment);
        if (!Platform.isNullOrEmpty(tenant))
            baseUrl += tenant + "/";

        if (version == 2)
            baseUrl += "v2.0/";

        return baseUrl + "adminconsent";
    }

    public static String defaultAdminConsentUrl(String environment, String tenant)
    {
        return adminConsentUrl(environment, tenant, 1);
    }

    public static String graphUrlFor(String environment)
    {
        // Here USGOVTDOD gets its own host, and LOGIN_URL_KEY has no effect.
        String graphUrl = GLOBAL_GRAPH_URL;
        if (environment.equals(CHINA)) graphUrl = CHINA_GRAPH_URL;
        else if (environment.equals(GERMANY)) graphUrl = GERMANY_GRAPH_URL;
        else if (environment.equals(USGOVT)) graphUrl = USGOV_GRAPH_URL;
        else if (environment.equals(USGOVTDOD)) graphUrl = USGOVDOD_GRAPH_URL;

        return graphUrl;
    }

    public static String userRealmUrl(String environment)
    {
        // Built on loginBaseFor, so the login override also moves these .srf endpoints.
        return loginBaseFor(environment) + "GetUserRealm.srf";
    }

    public static String rst2Url(String environment)
    {
        return loginBaseFor(environment) + "RST2.srf";
    }

    /**
     * Matches only the last label, so a ".us" host always yields USGOVT and never USGOVTDOD.
     */
    public static String environmentFor(String host)
    {
        if (host == null)
            return GLOBAL;
        if (host.endsWith(".us"))
            return USGOVT;
        if (host.endsWith(".de"))
            return GERMANY;
        if (host.endsWith(".cn"))
            return CHINA;
        return GLOBAL;
    }
}
