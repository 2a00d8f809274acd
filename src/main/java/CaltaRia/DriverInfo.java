/*
 * Holds static metadata for a JDBC driver that targets Azure Synapse: identity strings, a flat
 * table that describes every connection property, lists of property keys whose values need masking
 * or are kept after OAuth, lists of capabilities and filter operators, and a name-based lookup for
 * provider details. Nothing here keeps per-connection state. The only shared mutable state is the
 * two lazily filled caches, for capabilities and operators. The PASSWORD and SENSITIVE markers and
 * the tenth-from-last flag in the property table repeat, record by record, the key arrays returned
 * by the getters, so an edit to one side needs the same edit on the other. License, node,
 * telemetry and setting lookups are passed on to helper classes.
 */
package CaltaRia;

import java.util.ArrayList;
import java.util.List;

/** Static information about the driver and its connection properties. */
public class DriverInfo {
  /**
   * The same number appears as the third part of the version string that getProviderInfo returns
   * for "Version", so both must change together.
   */
  public static String buildId = "7807";

  /**
   * The jar file name below is this package name followed by ".jar".
   */
  public static String jdbcPackageName = "cdata.jdbc.azuresynapse";

  public static String productCode = "HERGV";

  public static String productName = "Azure Synapse";

  /**
   * JDBC URLs meant for this driver start with this prefix, including the trailing colon.
   */
  public static String urlPrefix = "jdbc:azuresynapse:";

  public static String vendorName = "Example Vendor Ltd.";

  public static String vendorUrl = "www.vendor.example";

  public static String copyrightNotice = "All rights reserved.";

  public static String jarFileName = "cdata.jdbc.azuresynapse.jar";

  /**
   * Each key here that also has a record in the property table carries the PASSWORD marker in that
   * record's tenth field: Password, SSLClientCertPassword and FirewallPassword.
   */
  private static String[] passwordProperties =
      new String[] {
        "FirewallPassword",
        "OdaPassword",
        "Password",
        "PWD",
        "SSLClientCertPassword"
      };

  /**
   * Each key here that also has a record in the property table carries the SENSITIVE marker in
   * that record's tenth field: AzureSASToken, OAuthClientSecret, OAuthAccessToken, OAuthVerifier
   * and SSLClientCert.
   */
  private static String[] secretProperties =
      new String[] {
        "AccessToken",
        "AzureSASToken",
        "OAuthAccessToken",
        "OAuthClientSecret",
        "OAuthEncryptKey",
        "OAuthVerifier",
        "OEMKey",
        "SSLClientCert"
      };

  /**
   * These three keys are the only records in the property table whose ninth field is "true", so a
   * change here should be mirrored in that flag.
   */
  private static String[] oauthSavedProperties =
      new String[] {"OAuthAccessToken", "OAuthExpiresIn", "OAuthTokenTimestamp"};

  /**
   * A subset of the saved OAuth keys that holds only the access token itself.
   */
  private static String[] oauthTokenProperties = new String[] {"OAuthAccessToken"};

  /**
   * Stays null until the first getOperators call fills it, and is then reused for every later
   * call.
   */
  private static String[] operatorNames = null;

  /**
   * Stays null until the first getCapabilities call builds the string, and is then reused.
   */
  private static String capabilities = null;

  /** Each connection property is described by 14 consecutive entries in the flat list. */
  public static ConnectionPropertyList getConnectionProperties() {
    // A new list is built on every call, with nothing cached, and positions carry all meaning:
    // record n occupies entries 14n to 14n+13. The 55 records give 770 strings, and inserting or
    // dropping a single string shifts every later record. Records sharing a category are kept next
    // to each other in the list.
    List<String> list = new ArrayList<>();

    // Field order, traced on this record: display name, description, type, comma-separated allowed
    // values, default, category, a true/false flag, an entry that is empty in every record, a
    // second flag, a masking marker, the property key, two numeric strings, and a condition on
    // another property. The key is the display name with its spaces removed, so "Auth Scheme"
    // becomes AuthScheme here.
    list.add("Auth Scheme");
    list.add(
        "The scheme used for authentication. Accepted entries are Password, AzureAD, AzureMSI.");
    list.add("String");
    list.add("Password,AzureAD,AzureMSI");
    list.add("Password");
    list.add("Authentication");
    list.add("true");
    list.add("");
    list.add("false");
    list.add("");
    list.add("AuthScheme");
    list.add("1");
    list.add("1");
    list.add("");
    // The seventh field is "true" only for AuthScheme, Server, Port and AzureTenant; every other
    // record sets it to "false".
    list.add("Server");
    list.add("The name of the server running Synapse.");
    list.add("String");
    list.add("");
    list.add("");
    list.add("Authentication");
    list.add("true");
    list.add("");
    list.add("false");
    list.add("");
    list.add("Server");
    list.add("4");
    list.add("");
    list.add("");
    // The type is "String" even though the default is the number 1433; only records typed
    // "Integer" or "Boolean" declare other value types.
    list.add("Port");
    list.add("The port of the Synapse.");
    list.add("String");
    list.add("");
    list.add("1433");
    list.add("Authentication");
    list.add("true");
    list.add("");
    list.add("false");
    list.add("");
    list.add("Port");
    list.add("5");
    list.add("1");
    list.add("");
    // The last field is a condition of the form Key=value,value, here naming AuthScheme and a list
    // of values for it.
    list.add("User");
    list.add("The Azure Synapse user account used to authenticate.");
    list.add("String");
    list.add("");
    list.add("");
    list.add("Authentication");
    list.add("false");
    list.add("");
    list.add("false");
    list.add("");
    list.add("User");
    list.add("5");
    list.add("1");
    list.add("AuthScheme=Auto,Password,Basic,NTLM,Digest,Negotiate,SharePointOnline,AzureHDInsight");
    list.add("Database");
    list.add("The name of the Synapse database.");
    list.add("String");
    list.add("");
    list.add("");
    list.add("Authentication");
    list.add("false");
    list.add("");
    list.add("false");
    list.add("");
    list.add("Database");
    list.add("6");
    list.add("");
    list.add("");
    // PASSWORD in the tenth field matches this key's entry in passwordProperties.
    list.add("Password");
    list.add("The password used to authenticate the user.");
    list.add("String");
    list.add("");
    list.add("");
    list.add("Authentication");
    list.add("false");
    list.add("");
    list.add("false");
    list.add("PASSWORD");
    list.add("Password");
    list.add("6");
    list.add("1");
    list.add("AuthScheme=Auto,Password,Basic,NTLM,Digest,Negotiate,SharePointOnline,AzureHDInsight");
    // A Boolean record with an empty allowed-values field and both numeric fields empty.
    list.add("Encrypt");
    list.add("This field sets whether SSL is enabled.");
    list.add("Boolean");
    list.add("");
    list.add("false");
    list.add("Authentication");
    list.add("false");
    list.add("");
    list.add("false");
    list.add("");
    list.add("Encrypt");
    list.add("");
    list.add("");
    list.add("");
    // Allowed values are the two comma-separated names BCP and COPY, and the default COPY is one
    // of them.
    list.add("Batch Mode");
    list.add("The Batch Mode of Azure Synapse bulkInsert.");
    list.add("String");
    list.add("BCP,COPY");
    list.add("COPY");
    list.add("Bulk");
    list.add("false");
    list.add("");
    list.add("false");
    list.add("");
    list.add("BatchMode");
    list.add("1");
    list.add("2");
    list.add("");
    list.add("Storage Account Location");
    list.add("The Storage Account Location for staging your data.");
    list.add("String");
    list.add("");
    list.add("");
    list.add("Bulk");
    list.add("false");
    list.add("");
    list.add("false");
    list.add("");
    list.add("StorageAccountLocation");
    list.add("2");
    list.add("2");
    list.add("");
    // SENSITIVE in the tenth field matches this key's entry in secretProperties.
    list.add("Azure SAS Token");
    list.add("The string value of the Azure Blob shared access signature.");
    list.add("String");
    list.add("");
    list.add("");
    list.add("Bulk");
    list.add("false");
    list.add("");
    list.add("false");
    list.add("SENSITIVE");
    list.add("AzureSASToken");
    list.add("3");
    list.add("");
    list.add("");
    // This description runs past a single source line, but it is still one list entry.
    list.add("Azure Tenant");
    list.add(
        "The Microsoft Online tenant being used to access data. If not specified, your default tentant will be used.");
    list.add("String");
    list.add("");
    list.add("");
    list.add("Azure Authentication");
    list.add("true");
    list.add("");
    list.add("false");
    list.add("");
    list.add("AzureTenant");
    list.add("20");
    list.add("4");
    list.add("");
    // The three allowed values are the same names that the OAuth Settings Location description
    // quotes as the modes under which settings get saved.
    list.add("Initiate OAuth");
    list.add(
        "Set this property to initiate the process to obtain or refresh the OAuth access token when you connect.");
    list.add("String");
    list.add("OFF,GETANDREFRESH,REFRESH");
    list.add("OFF");
    list.add("OAuth");
    list.add("false");
    list.add("");
    list.add("false");
    list.add("");
    list.add("InitiateOAuth");
    list.add("1");
    list.add("10");
    list.add("AuthScheme=Auto,OAuth,OAuth2,OAuthJWT,AzureAD");
    list.add("OAuth Client Id");
    list.add(
        "The client ID assigned when you register your application with an OAuth authorization server.");
    list.add("String");
    list.add("");
    list.add("");
    list.add("OAuth");
    list.add("false");
    list.add("");
    list.add("false");
    list.add("");
    list.add("OAuthClientId");
    list.add("3");
    list.add("10");
    list.add("AuthScheme=Auto,OAuth,OAuth2,OAuthJWT,AzureAD");
    list.add("OAuth Client Secret");
    list.add(
        "The client secret assigned when you register your application with an OAuth authorization server.");
    list.add("String");
    list.add("");
    list.add("");
    list.add("OAuth");
    list.add("false");
    list.add("");
    list.add("false");
    list.add("SENSITIVE");
    list.add("OAuthClientSecret");
    list.add("4");
    list.add("10");
    list.add("AuthScheme=Auto,OAuth,OAuth2,OAuthJWT,AzureAD");
    // One of three records whose ninth field is "true", together with OAuthExpiresIn and
    // OAuthTokenTimestamp, matching oauthSavedProperties.
    list.add("OAuth Access Token");
    list.add("The access token for connecting using OAuth.");
    list.add("String");
    list.add("");
    list.add("");
    list.add("OAuth");
    list.add("false");
    list.add("");
    list.add("true");
    list.add("SENSITIVE");
    list.add("OAuthAccessToken");
    list.add("5");
    list.add("10");
    list.add("AuthScheme=Auto,OAuth,OAuth2,OAuthJWT,AzureAD");
    list.add("OAuth Settings Location");
    list.add(
        "The location of the settings file where OAuth values are saved when InitiateOAuth is set to GETANDREFRESH or REFRESH. Alternatively, this can be held in memory by specifying a value starting with memory://.");
    list.add("String");
    list.add("");
    list.add("%APPDATA%\\ExampleVendor\\AzureSynapse Data Provider\\OAuthSettings.txt");
    list.add("OAuth");
    list.add("false");
    list.add("");
    list.add("false");
    list.add("");
    list.add("OAuthSettingsLocation");
    list.add("10");
    list.add("10");
    list.add("AuthScheme=Auto,OAuth,OAuth2,OAuthJWT,AzureAD");
    // Allowed values CODE, CLIENT and PASSWORD, with CODE as the default.
    list.add("OAuth Grant Type");
    list.add("The grant type for the OAuth flow.");
    list.add("String");
    list.add("CODE,CLIENT,PASSWORD");
    list.add("CODE");
    list.add("OAuth");
    list.add("false");
    list.add("");
    list.add("false");
    list.add("");
    list.add("OAuthGrantType");
    list.add("20");
    list.add("10");
    list.add("AuthScheme=Auto,OAuth,OAuth2,OAuthJWT,AzureAD");
    list.add("OAuth Verifier");
    list.add("The verifier code returned from the OAuth authorization URL.");
    list.add("String");
    list.add("");
    list.add("");
    list.add("OAuth");
    list.add("false");
    list.add("");
    list.add("false");
    list.add("SENSITIVE");
    list.add("OAuthVerifier");
    list.add("30");
    list.add("10");
    list.add("AuthScheme=Auto,OAuth,OAuth2,OAuthJWT,AzureAD");
    list.add("OAuth Expires In");
    list.add("The lifetime in seconds of the OAuth AccessToken.");
    list.add("String");
    list.add("");
    list.add("");
    list.add("OAuth");
    list.add("false");
    list.add("");
    list.add("true");
    list.add("");
    list.add("OAuthExpiresIn");
    list.add("37");
    list.add("10");
    list.add("AuthScheme=Auto,OAuth,OAuth2,OAuthJWT,AzureAD");
    list.add("OAuth Token Timestamp");
    list.add(
        "The Unix epoch timestamp in milliseconds when the current Access Token was created.");
    list.add("String");
    list.add("");
    list.add("");
    list.add("OAuth");
    list.add("false");
    list.add("");
    list.add("true");
    list.add("");
    list.add("OAuthTokenTimestamp");
    list.add("40");
    list.add("10");
    list.add("AuthScheme=Auto,OAuth,OAuth2,OAuthJWT,AzureAD");
    // Marked SENSITIVE, and it is also the property that the next three SSL records depend on.
    list.add("SSL Client Cert");
    list.add("The TLS/SSL client certificate store for SSL Client Authentication (2-way SSL).");
    list.add("String");
    list.add("");
    list.add("");
    list.add("SSL");
    list.add("false");
    list.add("");
    list.add("false");
    list.add("SENSITIVE");
    list.add("SSLClientCert");
    list.add("1");
    list.add("20");
    list.add("");
    // The allowed-values string is assembled with concatenation yet is added as one entry; the
    // condition SSLClientCert=NotEmpty ties this record to that property having a value.
    list.add("SSL Client Cert Type");
    list.add("The type of key store containing the TLS/SSL client certificate.");
    list.add("String");
    list.add(
        "USER,MACHINE,PFXFILE,PFXBLOB,JKSFILE,JKSBLOB,PEMKEY_FILE,PEMKEY_BLOB,"
            + "PUBLIC_KEY_FILE,PUBLIC_KEY_BLOB,SSHPUBLIC_KEY_FILE,SSHPUBLIC_KEY_BLOB,"
            + "P7BFILE,PPKFILE,XMLFILE,XMLBLOB");
    list.add("USER");
    list.add("SSL");
    list.add("false");
    list.add("");
    list.add("false");
    list.add("");
    list.add("SSLClientCertType");
    list.add("2");
    list.add("20");
    list.add("SSLClientCert=NotEmpty");
    // Carries the PASSWORD marker and depends on SSLClientCert being non-empty.
    list.add("SSL Client Cert Password");
    list.add("The password for the TLS/SSL client certificate.");
    list.add("String");
    list.add("");
    list.add("");
    list.add("SSL");
    list.add("false");
    list.add("");
    list.add("false");
    list.add("PASSWORD");
    list.add("SSLClientCertPassword");
    list.add("3");
    list.add("20");
    list.add("SSLClientCert=NotEmpty");
    // The default "*" is a literal string with no special handling in this class.
    list.add("SSL Client Cert Subject");
    list.add("The subject of the TLS/SSL client certificate.");
    list.add("String");
    list.add("");
    list.add("*");
    list.add("SSL");
    list.add("false");
    list.add("");
    list.add("false");
    list.add("");
    list.add("SSLClientCertSubject");
    list.add("4");
    list.add("20");
    list.add("SSLClientCert=NotEmpty");
    list.add("SSL Server Cert");
    list.add(
        "The certificate to be accepted from the server when connecting using TLS/SSL.");
    list.add("String");
    list.add("");
    list.add("");
    list.add("SSL");
    list.add("false");
    list.add("");
    list.add("false");
    list.add("");
    list.add("SSLServerCert");
    list.add("11");
    list.add("20");
    list.add("");
    // The firewall records form a chain: FirewallServer depends on FirewallType being TUNNEL,
    // SOCKS4 or SOCKS5, while port, user and password each depend on FirewallServer being
    // non-empty.
    list.add("Firewall Type");
    list.add("The protocol used by a proxy-based firewall.");
    list.add("String");
    list.add("NONE,TUNNEL,SOCKS4,SOCKS5");
    list.add("NONE");
    list.add("Firewall");
    list.add("false");
    list.add("");
    list.add("false");
    list.add("");
    list.add("FirewallType");
    list.add("1");
    list.add("25");
    list.add("");
    list.add("Firewall Server");
    list.add("The name or IP address of a proxy-based firewall.");
    list.add("String");
    list.add("");
    list.add("");
    list.add("Firewall");
    list.add("false");
    list.add("");
    list.add("false");
    list.add("");
    list.add("FirewallServer");
    list.add("2");
    list.add("25");
    list.add("FirewallType=TUNNEL,SOCKS4,SOCKS5");
    // Typed Integer, with its default given as the string "0"; every entry in the list is a string
    // whatever its type.
    list.add("Firewall Port");
    list.add("The TCP port for a proxy-based firewall.");
    list.add("Integer");
    list.add("");
    list.add("0");
    list.add("Firewall");
    list.add("false");
    list.add("");
    list.add("false");
    list.add("");
    list.add("FirewallPort");
    list.add("3");
    list.add("25");
    list.add("FirewallServer=NotEmpty");
    list.add("Firewall User");
    list.add("The user name to use to authenticate with a proxy-based firewall.");
    list.add("String");
    list.add("");
    list.add("");
    list.add("Firewall");
    list.add("false");
    list.add("");
    list.add("false");
    list.add("");
    list.add("FirewallUser");
    list.add("4");
    list.add("25");
    list.add("FirewallServer=NotEmpty");
    list.add("Firewall Password");
    list.add("A password used to authenticate to a proxy-based firewall.");
    list.add("String");
    list.add("");
    list.add("");
    list.add("Firewall");
    list.add("false");
    list.add("");
    list.add("false");
    list.add("PASSWORD");
    list.add("FirewallPassword");
    list.add("5");
    list.add("25");
    list.add("FirewallServer=NotEmpty");
    // The next four logging records follow; MaxLogFileSize and MaxLogFileCount depend on Logfile
    // being non-empty.
    list.add("Logfile");
    list.add(
        "A filepath which designates the name and location of the log file.");
    list.add("String");
    list.add("");
    list.add("");
    list.add("Logging");
    list.add("false");
    list.add("");
    list.add("false");
    list.add("");
    list.add("Logfile");
    list.add("1");
    list.add("30");
    list.add("");
    list.add("Verbosity");
    list.add("The verbosity level that determines the amount of detail included in the log file.");
    list.add("String");
    list.add("");
    list.add("1");
    list.add("Logging");
    list.add("false");
    list.add("");
    list.add("false");
    list.add("");
    list.add("Verbosity");
    list.add("5");
    list.add("30");
    list.add("");
    list.add("Log Modules");
    list.add("Core modules to be included in the log file.");
    list.add("String");
    list.add("");
    list.add("");
    list.add("Logging");
    list.add("false");
    list.add("");
    list.add("false");
    list.add("");
    list.add("LogModules");
    list.add("6");
    list.add("30");
    list.add("");
    // The default "100MB" is a size string with a unit, so the type stays String and not Integer.
    list.add("Max Log File Size");
    list.add(
        "A string specifying the maximum size in bytes for a log file (for example, 10 MB).");
    list.add("String");
    list.add("");
    list.add("100MB");
    list.add("Logging");
    list.add("false");
    list.add("");
    list.add("false");
    list.add("");
    list.add("MaxLogFileSize");
    list.add("10");
    list.add("30");
    list.add("Logfile=NotEmpty");
    // Typed Integer with default "-1".
    list.add("Max Log File Count");
    list.add("A string specifying the maximum file count of log files.");
    list.add("Integer");
    list.add("");
    list.add("-1");
    list.add("Logging");
    list.add("false");
    list.add("");
    list.add("false");
    list.add("");
    list.add("MaxLogFileCount");
    list.add("11");
    list.add("30");
    list.add("Logfile=NotEmpty");
    // Its default is the same path that getDefaultLocation returns, so the two strings have to be
    // kept equal.
    list.add("Location");
    list.add("A path to the directory that contains the schema files defining tables, views,"
        + " and stored procedures.");
    list.add("String");
    list.add("");
    list.add("%APPDATA%\\ExampleVendor\\AzureSynapse Data Provider\\Schema");
    list.add("Schema");
    list.add("false");
    list.add("");
    list.add("false");
    list.add("");
    list.add("Location");
    list.add("1");
    list.add("35");
    list.add("");
    // The comma-separated example in the description is text only; this record's allowed-values
    // field is empty.
    list.add("Browsable Schemas");
    list.add(
        "This property restricts the schemas reported to a subset of the available schemas. "
            + "For example, BrowsableSchemas=SchemaA,SchemaB,SchemaC.");
    list.add("String");
    list.add("");
    list.add("");
    list.add("Schema");
    list.add("false");
    list.add("");
    list.add("false");
    list.add("");
    list.add("BrowsableSchemas");
    list.add("2");
    list.add("35");
    list.add("");
    list.add("Tables");
    list.add(
        "This property restricts the tables reported to a subset of the available tables. "
            + "For example, Tables=TableA,TableB,TableC.");
    list.add("String");
    list.add("");
    list.add("");
    list.add("Schema");
    list.add("false");
    list.add("");
    list.add("false");
    list.add("");
    list.add("Tables");
    list.add("3");
    list.add("35");
    list.add("");
    list.add("Views");
    list.add(
        "Restricts the views reported to a subset of the available tables. For example,"
            + " Views=ViewA,ViewB,ViewC.");
    list.add("String");
    list.add("");
    list.add("");
    list.add("Schema");
    list.add("false");
    list.add("");
    list.add("false");
    list.add("");
    list.add("Views");
    list.add("4");
    list.add("35");
    list.add("");
    // Only the first numeric field is set here; the second is empty, unlike the other
    // Miscellaneous records.
    list.add("Customize Date Format");
    list.add("Configure the Date format.");
    list.add("String");
    list.add("");
    list.add("");
    list.add("Miscellaneous");
    list.add("false");
    list.add("");
    list.add("false");
    list.add("");
    list.add("CustomizeDateFormat");
    list.add("5");
    list.add("");
    list.add("");
    // From here to the end, records leave the first numeric field empty.
    list.add("Application Intent");
    list.add(
        "Expresses the client application's request to be directed either "
            + "to a read-write or read-only version of an availability group database.");
    list.add("String");
    list.add("");
    list.add("ReadWrite");
    list.add("Miscellaneous");
    list.add("false");
    list.add("");
    list.add("false");
    list.add("");
    list.add("ApplicationIntent");
    list.add("");
    list.add("");
    list.add("");
    list.add("Batch Size");
    list.add("The maximum size of each batch operation to submit.");
    list.add("Integer");
    list.add("");
    list.add("0");
    list.add("Miscellaneous");
    list.add("false");
    list.add("");
    list.add("false");
    list.add("");
    list.add("BatchSize");
    list.add("");
    list.add("99");
    list.add("");
    // The condition UseConnectionPooling=true points at the last record in the list; the four Pool
    // records below use the same condition.
    list.add("Connection Life Time");
    list.add(
        "The maximum lifetime of a connection in seconds. Once the time has elapsed, "
            + "the connection object is disposed.");
    list.add("Integer");
    list.add("");
    list.add("0");
    list.add("Miscellaneous");
    list.add("false");
    list.add("");
    list.add("false");
    list.add("");
    list.add("ConnectionLifeTime");
    list.add("");
    list.add("99");
    list.add("UseConnectionPooling=true");
    // A Boolean record whose default is "false" in lower case.
    list.add("Connect On Open");
    list.add(
        "This property species whether to connect to the Azure Synapse when the connection "
            + "is opened.");
    list.add("Boolean");
    list.add("");
    list.add("false");
    list.add("Miscellaneous");
    list.add("false");
    list.add("");
    list.add("false");
    list.add("");
    list.add("ConnectOnOpen");
    list.add("");
    list.add("99");
    list.add("");
    // Typed Integer with default "-1".
    list.add("Max Rows");
    list.add(
        "Limits the number of rows returned rows when no aggregation or "
            + "group by is used in the query. This helps avoid performance "
            + "issues at design time.");
    list.add("Integer");
    list.add("");
    list.add("-1");
    list.add("Miscellaneous");
    list.add("false");
    list.add("");
    list.add("false");
    list.add("");
    list.add("MaxRows");
    list.add("");
    list.add("99");
    list.add("");
    // A free-form String with no default and no condition.
    list.add("Other");
    list.add("These hidden properties are used only in specific use cases.");
    list.add("String");
    list.add("");
    list.add("");
    list.add("Miscellaneous");
    list.add("false");
    list.add("");
    list.add("false");
    list.add("");
    list.add("Other");
    list.add("");
    list.add("99");
    list.add("");
    // One of the pooling records tied to UseConnectionPooling=true.
    list.add("Pool Idle Timeout");
    list.add("The allowed idle time for a connection before it is closed.");
    list.add("Integer");
    list.add("");
    list.add("60");
    list.add("Miscellaneous");
    list.add("false");
    list.add("");
    list.add("false");
    list.add("");
    list.add("PoolIdleTimeout");
    list.add("");
    list.add("99");
    list.add("UseConnectionPooling=true");
    list.add("Pool Max Size");
    list.add("The maximum connections in the pool.");
    list.add("Integer");
    list.add("");
    list.add("100");
    list.add("Miscellaneous");
    list.add("false");
    list.add("");
    list.add("false");
    list.add("");
    list.add("PoolMaxSize");
    list.add("");
    list.add("99");
    list.add("UseConnectionPooling=true");
    list.add("Pool Min Size");
    list.add("The minimum number of connections in the pool.");
    list.add("Integer");
    list.add("");
    list.add("1");
    list.add("Miscellaneous");
    list.add("false");
    list.add("");
    list.add("false");
    list.add("");
    list.add("PoolMinSize");
    list.add("");
    list.add("99");
    list.add("UseConnectionPooling=true");
    list.add("Pool Wait Time");
    list.add("The max seconds to wait for an available connection.");
    list.add("Integer");
    list.add("");
    list.add("60");
    list.add("Miscellaneous");
    list.add("false");
    list.add("");
    list.add("false");
    list.add("");
    list.add("PoolWaitTime");
    list.add("");
    list.add("99");
    list.add("UseConnectionPooling=true");
    // Boolean with default "false" and no condition.
    list.add("Query Passthrough");
    list.add("This option passes the query to the Azure Synapse server as is.");
    list.add("Boolean");
    list.add("");
    list.add("false");
    list.add("Miscellaneous");
    list.add("false");
    list.add("");
    list.add("false");
    list.add("");
    list.add("QueryPassthrough");
    list.add("");
    list.add("99");
    list.add("");
    list.add("Readonly");
    list.add("You can use this property to enforce read-only access to Azure Synapse "
        + "from the provider.");
    list.add("Boolean");
    list.add("");
    list.add("false");
    list.add("Miscellaneous");
    list.add("false");
    list.add("");
    list.add("false");
    list.add("");
    list.add("Readonly");
    list.add("");
    list.add("99");
    list.add("");
    // Empty default and no allowed values, like Other.
    list.add("RTK");
    list.add("The runtime key used for licensing.");
    list.add("String");
    list.add("");
    list.add("");
    list.add("Miscellaneous");
    list.add("false");
    list.add("");
    list.add("false");
    list.add("");
    list.add("RTK");
    list.add("");
    list.add("99");
    list.add("");
    // Typed Integer with default "60".
    list.add("Timeout");
    list.add("The value in seconds until the timeout error is thrown, canceling the operation.");
    list.add("Integer");
    list.add("");
    list.add("60");
    list.add("Miscellaneous");
    list.add("false");
    list.add("");
    list.add("false");
    list.add("");
    list.add("Timeout");
    list.add("");
    list.add("99");
    list.add("");
    // The record that the pooling conditions refer to; its default is written "False" with a
    // capital F.
    list.add("Use Connection Pooling");
    list.add("This property enables connection pooling.");
    list.add("Boolean");
    list.add("");
    list.add("False");
    list.add("Miscellaneous");
    list.add("false");
    list.add("");
    list.add("false");
    list.add("");
    list.add("UseConnectionPooling");
    list.add("");
    list.add("99");
    list.add("");
    // The list is copied into a String array of exactly its size before being wrapped, and the
    // wrapper receives only that array.
    return new ConnectionPropertyList(list.toArray(new String[list.size()]));
  }

  /**
   * Looks up the setting with the passed name.
   *
   * @param configurationSetting name of the configuration setting
   */
  public static Setting findSetting(String configurationSetting) {
    // The result is whatever SettingsRegistry.find returns for the given name; this method adds no
    // checks of its own.
    return SettingsRegistry.find(configurationSetting);
  }

  public static String[] getPasswordProperties() {
    // Returns the field itself and not a copy, so a caller that writes into the array changes it
    // for every later caller.
    return passwordProperties;
  }

  public static String[] getSecretProperties() {
    // Returns the shared array itself, as the other key-list getters do.
    return secretProperties;
  }

  public static String[] getOAuthSavedProperties() {
    // Returns the shared array of the three keys flagged as saved in the property table.
    return oauthSavedProperties;
  }

  public static String[] getOAuthTokenProperties() {
    // Returns the shared one-element array.
    return oauthTokenProperties;
  }

  public static void enableFipsCompliance() {
    // The ConnectionConfig instance is created, given one setting and then dropped, so any lasting
    // effect can come only from what applyConnectionString itself does.
    new ConnectionConfig().applyConnectionString("UseFIPSCompliantAPI=true");
  }

  public static String getCapabilities() {
    // Built on the first call only; if two threads race, each assigns the same constant text, so
    // the returned value is the same either way.
    if (capabilities == null) {
      // Every name is followed by a comma, including the last one.
      capabilities =
          "transactions,assignedid,joins,aggs,count,distinct,countdistinct,orderby,offset,limit,like,"
          + "groupby,having,groupbycollate,groupbynorelation,subqueries,union,unionall,select,"
          + "insert,update,delete,bulkinsert,bulkupdate,bulkdelete,create,drop,merge,alter,rename,";
    }
    return capabilities;
  }

  public static String[] getOperators() {
    // Null means not built yet, so the list is made once and the array is cached in the static
    // field.
    if (operatorNames == null) {
      List<String> operatorList = new ArrayList<>();
      // The list holds 17 entries, and multi-word operators such as "NOT LIKE" or "IS NOT NULL"
      // count as a single entry each.
      operatorList.add("=");
      operatorList.add(">");
      operatorList.add("<");
      operatorList.add(">=");
      operatorList.add("<=");
      operatorList.add("<>");
      operatorList.add("!=");
      operatorList.add("LIKE");
      operatorList.add("NOT LIKE");
      operatorList.add("IN");
      operatorList.add("NOT IN");
      operatorList.add("IS NULL");
      operatorList.add("IS NOT NULL");
      operatorList.add("ANY");
      operatorList.add("ALL");
      operatorList.add("EXISTS");
      operatorList.add("NOT EXISTS");
      // Passing a zero-length array lets toArray allocate one of the right size, here 17.
      operatorNames = operatorList.toArray(new String[0]);
    }
    // The cached array itself is returned, so writes by a caller would affect later callers.
    return operatorNames;
  }

  public static String getProviderInfo(String name) {
    // Names are compared without regard to case, so "version" and "VERSION" both give
    // "21.0.7807.0"; an unknown name, or null, reaches the final else and gives null.
    if ("Product".equalsIgnoreCase(name)) {
      return "Example Vendor JDBC Driver for Azure Synapse 2021";
    } else if ("Edition".equalsIgnoreCase(name)) {
      return "JDBC";
    } else if ("Version".equalsIgnoreCase(name)) {
      return "21.0.7807.0";
    } else if ("Datasource".equalsIgnoreCase(name)) {
      // Returns the current value of the public productName field, not a fixed literal.
      return productName;
    } else if ("NodeId".equalsIgnoreCase(name)) {
      // The node id comes from the native license call, on every request, with nothing cached.
      return LicenseNative.LIC_GETNODEID();
    } else if ("HelpURL".equalsIgnoreCase(name)) {
      return "https://help.vendor.example/HEG/jdbc/default.htm";
    } else if ("SKU".equalsIgnoreCase(name)) {
      return "HEG";
    } else if ("Lang".equalsIgnoreCase(name)) {
      return "en";
    } else if ("License".equalsIgnoreCase(name)) {
      return LicenseHelper.getLicenseDesc();
    } else if ("Location".equalsIgnoreCase(name)) {
      // Returns the path part of the URL of the code source that loaded this class, such as a jar
      // file or a class directory.
      return DriverInfo.class.getProtectionDomain().getCodeSource().getLocation().getPath();
    } else if ("Environment".equalsIgnoreCase(name)) {
      // Reports the version of the running JVM, not a version of the driver.
      return System.getProperty("java.version");
    } else if ("DataSyncVersion".equalsIgnoreCase(name)) {
      return "Standard";
    } else if ("DataSyncCategory".equalsIgnoreCase(name)) {
      return "Source,Cloud Destination";
    } else if ("AppCfg".equalsIgnoreCase(name)) {
      return "CHECK_COLUMN_SUPPORTED";
    } else if ("DefaultLocation".equalsIgnoreCase(name)) {
      // Gives the same path as the default of the Location property record.
      return getDefaultLocation();
    } else if ("EnterpriseHubVersion".equalsIgnoreCase(name)) {
      return "Enterprise";
    } else if ("RealDB".equalsIgnoreCase(name)) {
      return "true";
    } else if ("MarketingCategory".equalsIgnoreCase(name)) {
      return "datawarehouse";
    } else if ("SNO".equalsIgnoreCase(name)) {
      try {
        // Any exception from the serial lookup is caught and turned into null, so a null result
        // can mean either an unknown name or a failed lookup.
        return LicenseHelper.getSerialNumber((boolean[]) null, (boolean[]) null, (int[]) null);
      } catch (Exception e) {
        return null;
      }
    } else {
      return null;
    }
  }

  public static String getLocalizedString(int id) {
    // Returns null for every id.
    return null;
  }

  public static TelemetryLogger getTelemetry() {
    // The telemetry object comes from LicenseHelper on every call; nothing is stored here.
    return LicenseHelper.getTelemetryInstance();
  }

  private static String getDefaultLocation() {
    // Must match the default of the Location record in the property table.
    return "%APPDATA%\\ExampleVendor\\AzureSynapse Data Provider\\Schema";
  }
}
