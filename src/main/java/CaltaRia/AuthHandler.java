/*
 * Builds a form-encoded token request, posts it, and pulls the access token out of the answer with
 * a regex. Each setting is read from the config first and from the store second. A request that
 * cannot be sent, or an answer with no token, becomes an SQLException with state 28000.
 */
package CaltaRia;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Gets an Azure AD access token for the server's SPN with the client credentials grant
 * (OAuthClientId, OAuthClientSecret) from the token endpoint that AzureEndpoints gives for the
 * AzureEnvironment and the tenant (AzureTenant, else the one the server named), and keeps it in the
 * store.
 */
class AuthHandler
{
    /**
     * Captures the value of the first "access_token" string in the answer, allowing any spaces
     * around the colon.
     */
    private static final Pattern ACCESS_TOKEN = Pattern.compile("\"access_token\"\\s*:\\s*\"([^\"]+)\"");

    private final ClientConfig config;

    public AuthHandler(ClientConfig config)
    {
        this.config = config;
    }

    public void authenticate(PersistStore store) throws Exception
    {
        String tenant = Platform.isBlank(config.get("AzureTenant")) ? store.get("_persist_azuretenant") : config.get("AzureTenant");
        String url = AzureEndpoints.tokenUrl(AzureEndpoints.normalize(config.get(AzureEndpoints.ENVIRONMENT_KEY)), tenant, 2);
        String clientId = Platform.isBlank(config.get("OAuthClientId")) ? store.get("oauthclientid") : config.get("OAuthClientId");
        // Without a stored SPN, the database resource is used as the base of the scope.
        String spn = Platform.valueOrDefault(store.get("_persist_spn"), "https://database.windows.net/");
        String body = "grant_type=client_credentials&client_id=" + URLEncoder.encode(clientId, "UTF-8")
            + "&scope=" + URLEncoder.encode(spn + (spn.endsWith("/") ? "" : "/") + ".default", "UTF-8");
        // The secret is sent only when it is configured; without it, the body holds only the grant
        // type, client id and scope.
        if (!Platform.isBlank(config.get("OAuthClientSecret")))
            body += "&client_secret=" + URLEncoder.encode(config.get("OAuthClientSecret"), "UTF-8");

        String answer;
        int status;
        try
        {
            HttpURLConnection http = (HttpURLConnection) new URL(url).openConnection();
            http.setRequestMethod("POST");
            http.setDoOutput(true);
            http.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = http.getOutputStream())
            {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
            status = http.getResponseCode();
            // For statuses of 400 and up the error stream is read, and it may be null, so that the
            // failure message can show the server's answer.
            try (InputStream in = status < 400 ? http.getInputStream() : http.getErrorStream())
            {
                answer = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        }
        catch (java.io.IOException e)
        {
            throw new SQLException("No Azure AD access token: " + url + " cannot be reached: " + e, "28000", e);
        }
        Matcher token = ACCESS_TOKEN.matcher(answer);
        if (status >= 400 || !token.find())
            throw new SQLException("No Azure AD access token from " + url + ": " + answer.trim(), "28000");
        // The same token is written under both the plain key and the _persist_ key.
        store.put("oauthaccesstoken", token.group(1));
        store.put("_persist_oauthaccesstoken", token.group(1));
    }
}
