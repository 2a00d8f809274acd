/*
 * Supplies the connection property catalogue for an Azure Synapse provider as one flat String
 * array, built from a literal by the single method on each call. Each property is a record of
 * fifteen strings: key, display label, value type, default, comma-separated allowed values,
 * description, a flag, category, a second flag, a marker that is empty, SENSITIVE or PASSWORD, two
 * numeric strings, a condition, a third flag and a trailing tag such as MULTILINE, FILESELECTOR or
 * OAUTHFIELD. The method reads the OS name before it returns the table.
 */
package CaltaRia;

/**
 * Has no fields, so all it reports comes from the literal table. The thirteenth value of a record
 * is either empty or a condition of the form Key=values, naming another property and a value list.
 * For example, FirewallUser carries FirewallServer=NotEmpty, and FirewallServer carries
 * FirewallType=TUNNEL,SOCKS4,SOCKS5. Defaults are stored as text whatever the declared type: ints
 * as "0", "-1", "60" or "600", and booleans as "false", "True" or "False". Some boolean records,
 * such as ReturnCatalog, leave the default empty.
 */
class AzureSynapseConnectionProperties2 implements PropertyDefinitionSource
{

  /**
   * A new array comes back on each call because an array literal is evaluated afresh, so a caller
   * that edits its copy does not change what the next caller gets. As a worked example of the
   * offsets, ApplicationIntent fills indices 0 to 14 and AuthScheme starts at 15. That puts
   * AuthScheme's type at 17, its default "Password" at 18 and its allowed list at 19. Because
   * fields are found by offset, adding or dropping one value in any record shifts every later
   * record. New properties therefore go in as whole fifteen-value rows. The doubled backslashes in
   * the Location and CacheLocation defaults are Java escapes, so the returned strings hold single
   * backslashes and an unexpanded %APPDATA%.
   */
  @Override
  public String[] getPropertyMetadata()
  {
    // Both flags start at 0, and at most one of them can become 1 because the checks below form an
    // if/else-if chain. An OS name that matches neither test leaves both at 0.
    int isAppend = 0;
    int isMac = 0;
    // The name is fetched once and passed to both tests, so they compare against the same value.
    // This call runs before the table literal is evaluated, so if it throws, no table is returned.
    String osname = PlatformUtils.getOsName();
    // The Unix test runs first and the Mac test sits in its else branch. If a name satisfies both,
    // only isAppend is set.
    if(PlatformUtils.matches("Unix" , osname))
    	isAppend = 1;
	else if(PlatformUtils.matches("Mac" , osname))
        isMac = 1;
    // Flat table: each property takes 15 consecutive entries.
    return new String[]{
		"ApplicationIntent", "Application Intent", "String", "ReadWrite", "", "Expresses the client application's request to be directed either to a read-write or read-only version of an availability group database.", "false", "", "true", "", "", "", "", "", "", 
		"AuthScheme", "Auth Scheme", "String", "Password", "Password,AzureAD,AzureMSI", "The scheme used for authentication. Accepted entries are Password, AzureAD, AzureMSI.", "true", "Authentication", "true", "", "1", "1", "", "", "", 
		"AzureSASToken", "Azure SAS Token", "String", "", "", "The string value of the Azure Blob shared access signature.", "false", "Bulk", "true", "SENSITIVE", "3", "", "", "", "", 
		"AzureTenant", "Azure Tenant", "String", "", "", "The Microsoft Online tenant being used to access data. If not specified, your default tentant will be used.", "true", "Azure Authentication", "true", "", "20", "4", "", "", "", 
		"BatchMode", "Batch Mode", "String", "COPY", "BCP,COPY", "The Batch Mode of Azure Synapse bulkInsert.", "false", "Bulk", "true", "", "1", "2", "", "", "", 
		"BrowsableSchemas", "Browsable Schemas", "String", "", "", "This property restricts the schemas reported to a subset of the available schemas. For example, BrowsableSchemas=SchemaA,SchemaB,SchemaC.", "false", "Schema", "true", "", "2", "35", "", "", "", 
		"CustomizeDateFormat", "Customize Date Format", "String", "", "", "Configure the Date format.", "false", "", "true", "", "5", "", "", "", "", 
		"Database", "Database", "String", "", "", "The name of the Synapse database.", "false", "Authentication", "true", "", "6", "", "", "", "", 
		"Encrypt", "Encrypt", "boolean", "false", "", "This field sets whether SSL is enabled.", "false", "Authentication", "true", "", "", "", "", "", "", 
		"FirewallPassword", "Firewall Password", "String", "", "", "A password used to authenticate to a proxy-based firewall.", "false", "Firewall", "true", "PASSWORD", "5", "25", "FirewallServer=NotEmpty", "", "", 
		"FirewallPort", "Firewall Port", "int", "0", "", "The TCP port for a proxy-based firewall.", "false", "Firewall", "true", "", "3", "25", "FirewallServer=NotEmpty", "", "", 
		"FirewallServer", "Firewall Server", "String", "", "", "The name or IP address of a proxy-based firewall.", "false", "Firewall", "true", "", "2", "25", "FirewallType=TUNNEL,SOCKS4,SOCKS5", "", "", 
		"FirewallType", "Firewall Type", "String", "NONE", "NONE,TUNNEL,SOCKS4,SOCKS5", "The protocol used by a proxy-based firewall.", "false", "Firewall", "true", "", "1", "25", "", "", "", 
		"FirewallUser", "Firewall User", "String", "", "", "The user name to use to authenticate with a proxy-based firewall.", "false", "Firewall", "true", "", "4", "25", "FirewallServer=NotEmpty", "", "", 
		"Location", "Location", "String", "%APPDATA%\\ExampleSoft\\AzureSynapse Data Provider\\Schema", "", "A path to the directory that contains the schema files defining tables, views, and stored procedures.", "false", "Schema", "true", "", "1", "35", "", "", "DEFAULT FOLDERSELECTOR", 
		"Logfile", "Logfile", "String", "", "", "A filepath which designates the name and location of the log file.", "false", "Logging", "true", "", "1", "30", "", "", "FILESELECTOR", 
		"LogModules", "Log Modules", "String", "", "", "Core modules to be included in the log file.", "false", "Logging", "true", "", "6", "30", "", "", "", 
		"MaxLogFileCount", "Max Log File Count", "int", "-1", "", "A string specifying the maximum file count of log files.", "false", "Logging", "true", "", "11", "30", "Logfile=NotEmpty", "", "", 
		"MaxLogFileSize", "Max Log File Size", "String", "100MB", "", "A string specifying the maximum size in bytes for a log file (for example, 10 MB).", "false", "Logging", "true", "", "10", "30", "Logfile=NotEmpty", "", "", 
		"MaxRows", "Max Rows", "int", "-1", "", "Limits the number of rows returned rows when no aggregation or group by is used in the query. This helps avoid performance issues at design time.", "false", "", "true", "", "", "99", "", "", "", 
		"OAuthAccessToken", "OAuth Access Token", "String", "", "", "The access token for connecting using OAuth.", "false", "OAuth", "true", "SENSITIVE", "5", "10", "AuthScheme=Auto,OAuth,OAuth2,OAuthJWT,AzureAD", "true", "OAUTHREQ", 
		"OAuthClientId", "OAuth Client Id", "String", "", "", "The client ID assigned when you register your application with an OAuth authorization server.", "false", "OAuth", "true", "", "3", "10", "AuthScheme=Auto,OAuth,OAuth2,OAuthJWT,AzureAD", "", "OAUTHFIELD", 
		"OAuthClientSecret", "OAuth Client Secret", "String", "", "", "The client secret assigned when you register your application with an OAuth authorization server.", "false", "OAuth", "true", "SENSITIVE", "4", "10", "AuthScheme=Auto,OAuth,OAuth2,OAuthJWT,AzureAD", "", "OAUTHFIELD", 
		"OAuthExpiresIn", "OAuth Expires In", "String", "", "", "The lifetime in seconds of the OAuth AccessToken.", "false", "OAuth", "true", "", "37", "10", "AuthScheme=Auto,OAuth,OAuth2,OAuthJWT,AzureAD", "true", "", 
		"OAuthGrantType", "OAuth Grant Type", "String", "CODE", "CODE,CLIENT,PASSWORD", "The grant type for the OAuth flow.", "false", "OAuth", "true", "", "20", "10", "AuthScheme=Auto,OAuth,OAuth2,OAuthJWT,AzureAD", "", "", 
		"OAuthTokenTimestamp", "OAuth Token Timestamp", "String", "", "", "The Unix epoch timestamp in milliseconds when the current Access Token was created.", "false", "OAuth", "true", "", "40", "10", "AuthScheme=Auto,OAuth,OAuth2,OAuthJWT,AzureAD", "true", "", 
		"OAuthVerifier", "OAuth Verifier", "String", "", "", "The verifier code returned from the OAuth authorization URL.", "false", "OAuth", "true", "SENSITIVE", "30", "10", "AuthScheme=Auto,OAuth,OAuth2,OAuthJWT,AzureAD", "", "", 
		"Other", "Other", "String", "", "", "These hidden properties are used only in specific use cases.", "false", "", "true", "", "", "99", "", "", "", 
		"Password", "Password", "String", "", "", "The password used to authenticate the user.", "false", "Authentication", "true", "PASSWORD", "6", "1", "AuthScheme=Auto,Password,Basic,NTLM,Digest,Negotiate,SharePointOnline,AzureHDInsight", "", "", 
		"Port", "Port", "String", "1433", "", "The port of the Synapse.", "true", "Authentication", "true", "", "5", "1", "", "", "", 
		"QueryPassthrough", "Query Passthrough", "boolean", "false", "", "This option passes the query to the Azure Synapse server as is.", "false", "", "true", "", "", "99", "", "", "", 
		"Readonly", "Readonly", "boolean", "false", "", "You can use this property to enforce read-only access to Azure Synapse from the provider.", "false", "", "true", "", "", "99", "", "", "", 
		"RTK", "RTK", "String", "", "", "The runtime key used for licensing.", "false", "", "true", "", "", "99", "", "", "", 
		"Server", "Server", "String", "", "", "The name of the server running Synapse.", "true", "Authentication", "true", "", "4", "", "", "", "", 
		"SSLClientCert", "SSL Client Cert", "String", "", "", "The TLS/SSL client certificate store for SSL Client Authentication (2-way SSL).", "false", "SSL", "true", "SENSITIVE", "1", "20", "", "", "MULTILINE", 
		"SSLClientCertPassword", "SSL Client Cert Password", "String", "", "", "The password for the TLS/SSL client certificate.", "false", "SSL", "true", "PASSWORD", "3", "20", "SSLClientCert=NotEmpty", "", "", 
		"SSLClientCertSubject", "SSL Client Cert Subject", "String", "*", "", "The subject of the TLS/SSL client certificate.", "false", "SSL", "true", "", "4", "20", "SSLClientCert=NotEmpty", "", "", 
		"SSLClientCertType", "SSL Client Cert Type", "String", "USER", "USER,MACHINE,PFXFILE,PFXBLOB,JKSFILE,JKSBLOB,PEMKEY_FILE,PEMKEY_BLOB,PUBLIC_KEY_FILE,PUBLIC_KEY_BLOB,SSHPUBLIC_KEY_FILE,SSHPUBLIC_KEY_BLOB,P7BFILE,PPKFILE,XMLFILE,XMLBLOB", "The type of key store containing the TLS/SSL client certificate.", "false", "SSL", "true", "", "2", "20", "SSLClientCert=NotEmpty", "", "", 
		"SSLServerCert", "SSL Server Cert", "String", "", "", "The certificate to be accepted from the server when connecting using TLS/SSL.", "false", "SSL", "true", "", "11", "20", "", "", "MULTILINE", 
		"StorageAccountLocation", "Storage Account Location", "String", "", "", "The Storage Account Location for staging your data.", "false", "Bulk", "true", "", "2", "2", "", "", "", 
		"Tables", "Tables", "String", "", "", "This property restricts the tables reported to a subset of the available tables. For example, Tables=TableA,TableB,TableC.", "false", "Schema", "true", "", "3", "35", "", "", "", 
		"Timeout", "Timeout", "int", "60", "", "The value in seconds until the timeout error is thrown, canceling the operation.", "false", "", "true", "", "", "99", "", "", "ASTERIABASIC", 
		"User", "User", "String", "", "", "The Azure Synapse user account used to authenticate.", "false", "Authentication", "true", "", "5", "1", "AuthScheme=Auto,Password,Basic,NTLM,Digest,Negotiate,SharePointOnline,AzureHDInsight", "", "", 
		"Verbosity", "Verbosity", "String", "1", "", "The verbosity level that determines the amount of detail included in the log file.", "false", "Logging", "true", "", "5", "30", "", "", "", 
		"Views", "Views", "String", "", "", "Restricts the views reported to a subset of the available tables. For example, Views=ViewA,ViewB,ViewC.", "false", "Schema", "true", "", "4", "35", "", "", "", 
		"AccessToken", "Access Token", "String", "", "", "", "false", "Authentication", "false", "SENSITIVE", "3", "", "", "", "", 
		"AllowLoadLocalInfile", "Allow Load Local Infile", "String", "", "", "", "false", "", "false", "", "", "", "", "", "", 
		"AllowLocalInfile", "Allow Local Infile", "String", "", "", "", "false", "", "false", "", "", "", "", "", "", 
		"AllowReadOnlyColumnsInUpdate", "Allow Read Only Columns In Update", "boolean", "false", "", "", "false", "", "false", "", "", "", "", "", "", 
		"AutoCache", "Auto Cache", "boolean", "false", "", "", "false", "Caching", "false", "", "1", "40", "", "", "", 
		"BooleanAsBit", "Boolean As Bit", "boolean", "True", "", "", "false", "", "false", "", "", "", "", "", "", 
		"BooleanColumnSize", "Boolean Column Size", "String", "", "", "", "false", "", "false", "", "", "", "", "", "", 
		"CacheCommandTimeout", "Cache Command Timeout", "String", "300", "", "", "false", "Caching", "false", "", "50", "40", "", "", "", 
		"CacheConnection", "Cache Connection", "String", "", "", "", "false", "Caching", "false", "", "5", "40", "", "", "", 
		"CacheDriver", "Cache Driver", "String", "", "", "", "false", "Caching", "false", "", "3", "40", "", "", "", 
		"CacheLocation", "Cache Location", "String", "%APPDATA%\\ExampleSoft\\AzureSynapse Data Provider", "", "", "false", "Caching", "false", "", "10", "40", "", "", "FOLDERSELECTOR", 
		"CacheMetadata", "Cache Metadata", "boolean", "false", "", "", "false", "Caching", "false", "", "20", "40", "", "", "", 
		"CacheOptions", "Cache Options", "String", "", "", "", "false", "Caching", "false", "", "53", "40", "", "", "", 
		"CacheProvider", "Cache Provider", "String", "", "", "", "false", "Caching", "false", "", "2", "40", "", "", "", 
		"CacheSchema", "Cache Schema", "String", "", "", "", "false", "Caching", "false", "", "25", "40", "", "", "", 
		"CacheStatusConnection", "Cache Status Connection", "String", "", "", "", "false", "Caching", "false", "", "54", "40", "", "", "", 
		"CacheStatusProvider", "Cache Status Provider", "String", "", "", "", "false", "Caching", "false", "", "55", "40", "", "", "", 
		"CacheTolerance", "Cache Tolerance", "int", "600", "", "", "false", "Caching", "false", "", "15", "40", "", "", "", 
		"CacheTransactionSize", "Cache Transaction Size", "String", "", "", "", "false", "Caching", "false", "", "56", "40", "", "", "", 
		"Charset", "Charset", "String", "", "", "", "false", "", "false", "", "", "", "", "", "", 
		"CheckPromptMode", "Check Prompt Mode", "boolean", "True", "", "", "false", "", "false", "", "", "", "", "", "", 
		"Class", "Class", "String", "", "", "", "false", "", "false", "", "", "", "", "", "", 
		"ClientCulture", "Client Culture", "String", "", "", "", "false", "", "false", "", "", "", "", "", "", 
		"ConnectTimeout", "Connect Timeout", "String", "", "", "", "false", "", "false", "", "", "", "", "", "", 
		"ContentBidiFormatStr", "Content Bidi Format Str", "String", "", "", "", "false", "", "false", "", "", "", "", "", "", 
		"ConvertDatetimeToGMT", "Convert Datetime To GMT", "boolean", "", "", "", "false", "", "false", "", "", "", "", "", "", 
		"Culture", "Culture", "String", "", "", "", "false", "", "false", "", "", "", "", "", "", 
		"DateStringFormat", "Date String Format", "String", "", "", "", "false", "", "false", "", "", "", "", "", "", 
		"DateTimeStringFormat", "Date Time String Format", "String", "", "", "", "false", "", "false", "", "", "", "", "", "", 
		"DbTable", "Db Table", "String", "", "", "", "false", "Spark", "false", "", "1", "51", "", "", "", 
		"DefaultColumnSize", "Default Column Size", "String", "", "", "", "false", "", "false", "", "", "", "", "", "", 
		"DefaultDecimalPrecision", "Default Decimal Precision", "String", "", "", "", "false", "", "false", "", "", "", "", "", "", 
		"DefaultDecimalScale", "Default Decimal Scale", "String", "", "", "", "false", "", "false", "", "", "", "", "", "", 
		"DefaultTimestampScale", "Default Timestamp Scale", "String", "", "", "", "false", "", "false", "", "", "", "", "", "", 
		"DisableTelemetry", "Disable Telemetry", "String", "", "", "", "false", "", "false", "", "", "", "", "", "", 
		"Driver", "Driver", "String", "", "", "", "false", "", "false", "", "", "", "", "", "", 
		"EmptyDateValue", "Empty Date Value", "String", "", "", "", "false", "", "false", "", "", "", "", "", "", 
		"EnabledScriptTypes", "Enabled Script Types", "String", "", "", "", "false", "", "false", "", "", "99", "", "", "", 
		"EnableLooseCriteriaEvaluation", "Enable Loose Criteria Evaluation", "boolean", "false", "", "", "false", "", "false", "", "", "", "", "", "", 
		"EnableMultipeSyncs", "Enable Multipe Syncs", "boolean", "false", "", "", "false", "", "false", "", "", "", "", "", "", 
		"EnablePowerBICriteriaModifier", "Enable Power BI Criteria Modifier", "boolean", "false", "", "", "false", "", "false", "", "", "", "", "", "", 
		"EncAlgo", "Enc Algo", "String", "", "", "", "false", "", "false", "", "", "", "", "", "", 
		"EncIV", "Enc IV", "String", "", "", "", "false", "", "false", "", "", "", "", "", "", 
		"EncKey", "Enc Key", "String", "", "", "", "false", "", "false", "", "", "", "", "", "", 
		"EncKeyLen", "Enc Key Len", "String", "", "", "", "false", "", "false", "", "", "", "", "", "", 
		"ExcludeEmbeddedSchemas", "Exclude Embedded Schemas", "String", "False", "", "", "false", "", "false", "", "", "", "", "", "", 
		"ExecuteStoredProcForSchema", "Execute Stored Proc For Schema", "String", "True", "", "", "false", "", "false", "", "", "", "", "", "", 
		"HideConnectionStringInLog", "Hide Connection String In Log", "boolean", "false", "", "", "false", "", "false", "", "", "", "", "", "", 
		"HideProperties", "Hide Properties", "String", "", "", "", "false", "", "false", "", "", "99", "", "", "", 
		"IgnoreTypeErrors", "Ignore Type Errors", "String", "", "", "", "false", "", "false", "", "", "", "", "", "", 
		"IgnoreTypes", "Ignore Types", "String", "", "", "", "false", "", "false", "", "", "", "", "", "", 
		"IncludeSynonyms", "Include Synonyms", "String", "", "", "", "false", "", "false", "", "", "", "", "", "", 
		"Jar", "Jar", "String", "", "", "", "false", "", "false", "", "", "", "", "", "", 
		"JdbcDriverClassName", "Jdbc Driver Class Name", "String", "", "", "", "false", "", "false", "", "", "", "", "", "", 
		"JdbcURL", "Jdbc URL", "String", "", "", "", "false", "", "false", "", "", "", "", "", "", 
		"LogPrefix", "Log Prefix", "String", "", "", "", "false", "Logging", "false", "", "20", "30", "", "", "", 
		"MaxKeyColumnSize", "Max Key Column Size", "String", "", "", "", "false", "", "false", "", "", "", "", "", "", 
		"MaxPacketsToBuffer", "Max Packets To Buffer", "String", "500", "", "", "false", "", "false", "", "", "", "", "", "", 
		"MaxPrecision", "Max Precision", "String", "", "", "", "false", "", "false", "", "", "", "", "", "", 
		"MaxThreads", "Max Threads", "String", "5", "", "", "false", "", "false", "", "", "", "", "", "", 
		"MetadataBidiFormatStr", "Metadata Bidi Format Str", "String", "", "", "", "false", "", "false", "", "", "", "", "", "", 
		"MinimumDateTime", "Minimum Date Time", "boolean", "", "", "", "false", "", "false", "", "", "", "", "", "", 
		"OAuthEncryptKey", "OAuth Encrypt Key", "String", "", "", "", "false", "OAuth", "false", "SENSITIVE", "60", "10", "AuthScheme=Auto,OAuth,OAuth2,OAuthJWT,AzureAD", "", "", 
		"OdaDriverClass", "Oda Driver Class", "String", "", "", "", "false", "", "false", "", "", "", "", "", "", 
		"OdaJndiName", "Oda Jndi Name", "String", "", "", "", "false", "", "false", "", "", "", "", "", "", 
		"OdaPassword", "Oda Password", "String", "", "", "", "false", "", "false", "PASSWORD", "", "", "", "", "", 
		"OdaPropertyConfigId", "Oda Property Config Id", "String", "", "", "", "false", "", "false", "", "", "", "", "", "", 
		"OdaURL", "Oda URL", "String", "", "", "", "false", "", "false", "", "", "", "", "", "", 
		"OdaUser", "Oda User", "String", "", "", "", "false", "", "false", "", "", "", "", "", "", 
		"OEMKey", "OEM Key", "String", "", "", "", "false", "", "false", "SENSITIVE", "", "", "", "", "", 
		"Offline", "Offline", "boolean", "false", "", "", "false", "Caching", "false", "", "16", "40", "", "", "", 
		"PreferredDateFormats", "Preferred Date Formats", "String", "", "", "", "false", "", "false", "", "", "", "", "", "", 
		"PreloadDataLocation", "Preload Data Location", "String", "", "", "", "false", "", "false", "", "", "", "", "", "FILESELECTOR", 
		"Prompt", "Prompt", "String", "", "", "", "false", "", "false", "", "", "", "", "", "", 
		"ProviderPermissions", "Provider Permissions", "String", "All", "", "", "false", "", "false", "", "", "", "", "", "", 
		"PWD", "PWD", "String", "", "", "", "false", "", "false", "PASSWORD", "", "", "", "", "", 
		"Query", "Query", "String", "", "", "", "false", "Spark", "false", "", "2", "51", "", "", "", 
		"QueryCache", "Query Cache", "String", "", "", "", "false", "Caching", "false", "", "57", "40", "", "", "", 
		"RemarksReporting", "Remarks Reporting", "String", "", "", "", "false", "", "false", "", "", "", "", "", "", 
		"ReplaceInvalidDatesWithNull", "Replace Invalid Dates With Null", "boolean", "false", "", "", "false", "", "false", "", "", "", "", "", "", 
		"ReplaceInvalidTypesWithNull", "Replace Invalid Types With Null", "boolean", "false", "", "", "false", "", "false", "", "", "", "", "", "", 
		"ReplicateIgnoreDeletedErrors", "Replicate Ignore Deleted Errors", "boolean", "false", "", "", "false", "Caching", "false", "", "58", "40", "", "", "", 
		"ReplicateInterval", "Replicate Interval", "String", "", "", "", "false", "Caching", "false", "", "59", "40", "", "", "", 
		"ReplicateStartDate", "Replicate Start Date", "String", "", "", "", "false", "Caching", "false", "", "60", "40", "", "", "", 
		"ReturnCatalog", "Return Catalog", "boolean", "", "", "", "false", "", "false", "", "", "", "", "", "", 
		"ReturnSchema", "Return Schema", "boolean", "", "", "", "false", "", "false", "", "", "", "", "", "", 
		"ReturnViewsAsTables", "Return Views As Tables", "String", "", "", "", "false", "", "false", "", "", "", "", "", "", 
		"SchemaCacheDuration", "Schema Cache Duration", "String", "3600", "", "", "false", "", "false", "", "", "", "", "", "", 
		"Scope", "Scope", "String", "", "", "", "false", "OAuth", "false", "", "16", "10", "AuthScheme=Auto,OAuth,OAuth2,OAuthJWT,AzureAD", "", "", 
		"SelectMethod", "Select Method", "String", "", "", "", "false", "", "false", "", "", "", "", "", "", 
		"SetBigStringTryClob", "Set Big String Try Clob", "boolean", "", "", "", "false", "", "false", "", "", "", "", "", "", 
		"SSLCert", "SSL Cert", "String", "", "", "", "false", "", "false", "", "", "", "", "", "MULTILINE", 
		"SupportAccessLinkedMode", "Support Access Linked Mode", "boolean", "True", "", "", "false", "", "false", "", "", "", "", "", "", 
		"SupportsCatalogsInTableDefinitions", "Supports Catalogs In Table Definitions", "boolean", "False", "", "", "false", "", "false", "", "", "", "", "", "", 
		"SupportsSchemasInTableDefinitions", "Supports Schemas In Table Definitions", "boolean", "False", "", "", "false", "", "false", "", "", "", "", "", "", 
		"ThrowsKeyNotFound", "Throws Key Not Found", "boolean", "", "", "", "false", "", "false", "", "", "", "", "", "", 
		"TimeStringFormat", "Time String Format", "String", "", "", "", "false", "", "false", "", "", "", "", "", "", 
		"TransactionAsBatch", "Transaction As Batch", "boolean", "false", "", "", "false", "", "false", "", "", "", "", "", "", 
		"UID", "UID", "String", "", "", "", "false", "", "false", "", "", "", "", "", "", 
		"UploadFileType", "Upload File Type", "String", "CSV", "CSV", "", "false", "", "false", "", "5", "", "", "", "", 
		"URL", "URL", "String", "", "", "", "false", "", "false", "", "", "", "", "", "", 
		"UseCacheInAccessLinkedMode", "Use Cache In Access Linked Mode", "String", "", "", "", "false", "", "false", "", "", "", "", "", "", 
		"UseInternalSecurityAPI", "Use Internal Security API", "boolean", "", "", "", "false", "", "false", "", "", "", "", "", "", 
		"Username", "Username", "String", "", "", "", "false", "", "false", "", "", "", "", "", "", 
		"ValidateStoredProcedureParameters", "Validate Stored Procedure Parameters", "String", "False", "", "", "false", "", "false", "", "", "", "", "", ""
   };
  }

}
