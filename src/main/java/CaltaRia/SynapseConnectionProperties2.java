/*
 * Builds the catalog of connection properties for a Synapse connection as one flat array of
 * strings, returned by getProperties. Each property is a run of 15 entries in a fixed slot order,
 * so property n starts at index 15*n and its k-th attribute sits at 15*n+k. Before building the
 * array, the method reads the operating system name through Platform and derives a flag from it.
 * No state is kept between calls, and each call evaluates the array literal again, so a caller
 * that edits the returned array does not change what the next call returns.
 */
package CaltaRia;

/**
 * The class has no fields, and all of its data lives in the array literal, so changing a property
 * means editing its entries in place and keeping each run exactly 15 long. One missing or extra
 * string shifts every later property by a slot, which puts names into type slots and conditions
 * into flag slots without any error when the code is built. For example, ApplicationIntent fills
 * indexes 0 to 14, so AuthScheme starts at 15, its default Password is at 18 and its
 * comma-separated choices are at 19.
 */
class SynapseConnectionProperties2 implements ConnectionPropertyProvider{
	/**
	 * Slot order, as the entries show it: 0 name, 1 display name, 2 type (String, int or boolean),
	 * 3 default, 4 comma-separated choices, 5 description, 6 true/false text that is true only for
	 * AuthScheme, Port and Server, 7 group such as Authentication, Bulk, Logging or OAuth, 8
	 * true/false text, 9 marker SENSITIVE or PASSWORD, 10 and 11 numbers held as text, 12
	 * condition, 13 true on some OAuth entries, 14 tags such as MULTILINE or FILESELECTOR.
	 */
	@Override
	public String[] getProperties() {
		// The name is read once per call from Platform.getOsName. It feeds only the flag on the
		// next line, and the contents of the array do not change with it.
		String os=Platform.getOsName();
		// The flag is true when Platform.contains reports a match for "Unix" or for "Mac" with the
		// name, so hosts that match either word get the same value, and any other name gives
		// false. Further down, the entries whose slot 8 is true form the first alphabetical run,
		// from ApplicationIntent to User, and two more alphabetical runs follow with false there.
		// Slot 12 conditions name other properties by their slot 0 name, as in
		// FirewallServer=NotEmpty or UseConnectionPooling=true, so renaming a property also means
		// updating every condition that refers to it.
		final boolean linux=(Platform.contains("Unix",os) || Platform.contains("Mac",os)) ? true:false;
		// every property takes 15 consecutive entries
		return new String[] {

				"ApplicationIntent","Application Intent","String","ReadWrite","","Expresses the client application's request to be directed either to a read-write or read-only version of an availability group database."
				,"false","","true","","","","","","",

				"AuthScheme","Auth Scheme","String","Password","Password,AzureAD,AzureMSI"
				,"The scheme used for authentication. Accepted entries are Password, AzureAD, AzureMSI."
				,"true","Authentication","true","","1","1","","","",

				"AzureSASToken","Azure SAS Token","String","","","The string value of the Azure Blob shared access signature."
				,"false","Bulk","true","SENSITIVE","3","","","","",

				"AzureTenant","Azure Tenant","String","","","The Microsoft Online tenant being used to access data. If not specified, your default tentant will be used."
				,"false","Azure Authentication","true","","20","4","","","",

				"BatchMode","Batch Mode","String","COPY","BCP,COPY","The Batch Mode of Azure Synapse bulkInsert."
				,"false","Bulk","true","","1","2","","","",

				"CustomizeDateFormat","Customize Date Format","String","","","Configure the Date format."
				,"false","","true","","5","","","","",

				"Database","Database","String","","","The name of the Synapse database."
				,"false","Authentication","true","","6","","","","",

				"Encrypt","Encrypt","boolean","false","","This field sets whether SSL is enabled."
				,"false","Authentication","true","","","","","","",

				"LogModules","Log Modules","String","","","Core modules to be included in the log file."
				,"false","Logging","true","","6","30","","","",

				"MaxRows","Max Rows","int","-1","","Limits the number of rows returned rows when no aggregation or group by is used in the query. This helps avoid performance issues at design time."
				,"false","","true","","","99","","","",

				"OAuthGrantType","OAuth Grant Type","String","CODE","CODE,CLIENT,PASSWORD","The grant type for the OAuth flow."
				,"false","OAuth","true","","20","10","AuthScheme=Auto,OAuth,OAuth2,OAuthJWT,AzureAD","","",

				"Password","Password","String","","","The password used to authenticate the user."
				,"false","Authentication","true","PASSWORD","6","1","AuthScheme=Auto,Password,Basic,NTLM,Digest,Negotiate,SharePointOnline,AzureHDInsight","","",

				"Port","Port","String","1433","","The port of the Synapse."
				,"true","Authentication","true","","5","1","","","",

				"Server","Server","String","","","The name of the server running Synapse."
				,"true","Authentication","true","","4","","","","",

				"SSLServerCert","SSL Server Cert","String","","","The certificate to be accepted from the server when connecting using TLS/SSL."
				,"false","SSL","true","","11","20","","","MULTILINE",

				"StorageAccountLocation","Storage Account Location","String","","","The Storage Account Location for staging your data."
				,"false","Bulk","true","","2","2","","","",

				"Timeout","Timeout","int","60","","The value in seconds until the timeout error is thrown, canceling the operation."
				,"false","","true","","","99","","","ASTERIABASIC",

				"UseConnectionPooling","Use Connection Pooling","boolean","False","","This property enables connection pooling."
				,"false","","true","","","99","","","",

				"User","User","String","","","The Azure Synapse user account used to authenticate."
				,"false","Authentication","true","","5","1","AuthScheme=Auto,Password,Basic,NTLM,Digest,Negotiate,SharePointOnline,AzureHDInsight","","",

				"BatchSize","Batch Size","int","0","","","false","","false","","","99","","","",

				"BrowsableSchemas","Browsable Schemas","String","","","","false","Schema","false","","2","35","","","",

				"FirewallPassword","Firewall Password","String","","","","false","Firewall","false","PASSWORD","5","25","FirewallServer=NotEmpty","","",

				"FirewallPort","Firewall Port","int","0","","","false","Firewall","false","","3","25","FirewallServer=NotEmpty","","",

				"FirewallServer","Firewall Server","String","","","","false","Firewall","false","","2","25","FirewallType=TUNNEL,SOCKS4,SOCKS5","","",

				"FirewallType","Firewall Type","String","NONE","NONE,TUNNEL,SOCKS4,SOCKS5","","false","Firewall","false","","1","25","","","",

				"FirewallUser","Firewall User","String","","","","false","Firewall","false","","4","25","FirewallServer=NotEmpty","","",

				"InitiateOAuth","Initiate OAuth","String","OFF","OFF,GETANDREFRESH,REFRESH","","false","OAuth","false","","1","10","AuthScheme=Auto,OAuth,OAuth2,OAuthJWT,AzureAD","","",

				"Location","Location","String","","","","false","Schema","false","","1","35","","","DEFAULT FOLDERSELECTOR",

				"Logfile","Logfile","String","","","","false","Logging","false","","1","30","","","FILESELECTOR",

				"MaxLogFileCount","Max Log File Count","int","-1","","","false","Logging","false","","11","30","Logfile=NotEmpty","","",

				"MaxLogFileSize","Max Log File Size","String","100MB","","","false","Logging","false","","10","30","Logfile=NotEmpty","","",

				"OAuthAccessToken","OAuth Access Token","String","","","","false","OAuth","false","SENSITIVE","5","10","AuthScheme=Auto,OAuth,OAuth2,OAuthJWT,AzureAD","true","OAUTHREQ",

				"OAuthClientId","OAuth Client Id","String","","","","false","OAuth","false","","3","10","AuthScheme=Auto,OAuth,OAuth2,OAuthJWT,AzureAD","","OAUTHFIELD",

				"OAuthClientSecret","OAuth Client Secret","String","","","","false","OAuth","false","SENSITIVE","4","10","AuthScheme=Auto,OAuth,OAuth2,OAuthJWT,AzureAD","","OAUTHFIELD",

				"OAuthExpiresIn","OAuth Expires In","String","","","","false","OAuth","false","","37","10","AuthScheme=Auto,OAuth,OAuth2,OAuthJWT,AzureAD","true","",

				"OAuthSettingsLocation","OAuth Settings Location","String","","","","false","OAuth","false","","10","10","AuthScheme=Auto,OAuth,OAuth2,OAuthJWT,AzureAD","","FILESELECTOR",

				"OAuthTokenTimestamp","OAuth Token Timestamp","String","","","","false","OAuth","false","","40","10","AuthScheme=Auto,OAuth,OAuth2,OAuthJWT,AzureAD","true","",

				"OAuthVerifier","OAuth Verifier","String","","","","false","OAuth","false","SENSITIVE","30","10","AuthScheme=Auto,OAuth,OAuth2,OAuthJWT,AzureAD","","",

				"Other","Other","String","","","","false","","false","","","99","","","",

				"PoolIdleTimeout","Pool Idle Timeout","int","60","","","false","","false","","","99","UseConnectionPooling=true","","",

				"PoolMaxSize","Pool Max Size","int","100","","","false","","false","","","99","UseConnectionPooling=true","","",

				"PoolMinSize","Pool Min Size","int","1","","","false","","false","","","99","UseConnectionPooling=true","","",

				"PoolWaitTime","Pool Wait Time","int","60","","","false","","false","","","99","UseConnectionPooling=true","","",

				"QueryPassthrough","Query Passthrough","boolean","False","","","false","","false","","","99","","","",

				"Readonly","Readonly","boolean","false","","","false","","false","","","99","","","",

				"RTK","RTK","String","","","","false","","false","","","99","","","",

				"SSLClientCert","SSL Client Cert","String","","","","false","SSL","false","SENSITIVE","1","20","","","MULTILINE",

				"SSLClientCertPassword","SSL Client Cert Password","String","","","","false","SSL","false","PASSWORD","3","20","SSLClientCert=NotEmpty","","",

				"SSLClientCertSubject","SSL Client Cert Subject","String","*","","","false","SSL","false","","4","20","SSLClientCert=NotEmpty","","",

				"SSLClientCertType","SSL Client Cert Type","String","USER","USER,MACHINE,PFXFILE,PFXBLOB,JKSFILE,JKSBLOB,PEMKEY_FILE,PEMKEY_BLOB,PUBLIC_KEY_FILE,PUBLIC_KEY_BLOB,SSHPUBLIC_KEY_FILE,SSHPUBLIC_KEY_BLOB,P7BFILE,PPKFILE,XMLFILE,XMLBLOB","","false","SSL","false","","2","20","SSLClientCert=NotEmpty","","",

				"Tables","Tables","String","","","","false","Schema","false","","3","35","","","",

				"Verbosity","Verbosity","String","1","","","false","Logging","false","","5","30","","","",

				"Views","Views","String","","","","false","Schema","false","","4","35","","","",

				"AccessToken","Access Token","String","","","","false","Authentication","false","SENSITIVE","3","","","","",

				"AllowLoadLocalInfile","Allow Load Local Infile","String","","","","false","","false","","","","","","",

				"AllowLocalInfile","Allow Local Infile","String","","","","false","","false","","","","","","",

				"AllowReadOnlyColumnsInUpdate","Allow Read Only Columns In Update","boolean","false","","","false","","false","","","","","","",

				"AutoCache","Auto Cache","boolean","false","","","false","Caching","false","","1","40","","","",

				"BooleanAsBit","Boolean As Bit","boolean","True","","","false","","false","","","","","","",

				"BooleanColumnSize","Boolean Column Size","String","","","","false","","false","","","","","","",

				"CacheCommandTimeout","Cache Command Timeout","String","300","","","false","Caching","false","","50","40","","","",

				"CacheConnection","Cache Connection","String","","","","false","Caching","false","","5","40","","","",

				"CacheDriver","Cache Driver","String","","","","false","Caching","false","","3","40","","","",

				"CacheLocation","Cache Location","String","","","","false","Caching","false","","10","40","","","FOLDERSELECTOR",

				"CacheMetadata","Cache Metadata","boolean","false","","","false","Caching","false","","20","40","","","",

				"CacheOptions","Cache Options","String","","","","false","Caching","false","","53","40","","","",

				"CacheProvider","Cache Provider","String","","","","false","Caching","false","","2","40","","","",

				"CacheSchema","Cache Schema","String","","","","false","Caching","false","","25","40","","","",

				"CacheStatusConnection","Cache Status Connection","String","","","","false","Caching","false","","54","40","","","",

				"CacheStatusProvider","Cache Status Provider","String","","","","false","Caching","false","","55","40","","","",

				"CacheTolerance","Cache Tolerance","int","600","","","false","Caching","false","","15","40","","","",

				"CacheTransactionSize","Cache Transaction Size","String","","","","false","Caching","false","","56","40","","","",

				"Charset","Charset","String","","","","false","","false","","","","","","",

				"CheckPromptMode","Check Prompt Mode","boolean","True","","","false","","false","","","","","","",

				"Class","Class","String","","","","false","","false","","","","","","",

				"ClientCulture","Client Culture","String","","","","false","","false","","","","","","",

				"ConnectTimeout","Connect Timeout","String","","","","false","","false","","","","","","",

				"ContentBidiFormatStr","Content Bidi Format Str","String","","","","false","","false","","","","","","",

				"ConvertDatetimeToGMT","Convert Datetime To GMT","boolean","","","","false","","false","","","","","","",

				"Culture","Culture","String","","","","false","","false","","","","","","",

				"DateStringFormat","Date String Format","String","","","","false","","false","","","","","","",

				"DateTimeStringFormat","Date Time String Format","String","","","","false","","false","","","","","","",

				"DbTable","Db Table","String","","","","false","Spark","false","","1","51","","","",

				"DefaultColumnSize","Default Column Size","String","","","","false","","false","","","","","","",

				"DefaultDecimalPrecision","Default Decimal Precision","String","","","","false","","false","","","","","","",

				"DefaultDecimalScale","Default Decimal Scale","String","","","","false","","false","","","","","","",

				"DefaultTimestampScale","Default Timestamp Scale","String","","","","false","","false","","","","","","",

				"DisableTelemetry","Disable Telemetry","String","","","","false","","false","","","","","","",

				"Driver","Driver","String","","","","false","","false","","","","","","",

				"EmptyDateValue","Empty Date Value","String","","","","false","","false","","","","","","",

				"EnabledScriptTypes","Enabled Script Types","String","","","","false","","false","","","99","","","",

				"EnableLooseCriteriaEvaluation","Enable Loose Criteria Evaluation","boolean","false","","","false","","false","","","","","","",

				"EnableMultipeSyncs","Enable Multipe Syncs","boolean","false","","","false","","false","","","","","","",

				"EnablePowerBICriteriaModifier","Enable Power BI Criteria Modifier","boolean","false","","","false","","false","","","","","","",

				"EncAlgo","Enc Algo","String","","","","false","","false","","","","","","",

				"EncIV","Enc IV","String","","","","false","","false","","","","","","",

				"EncKey","Enc Key","String","","","","false","","false","","","","","","",

				"EncKeyLen","Enc Key Len","String","","","","false","","false","","","","","","",

				"ExcludeEmbeddedSchemas","Exclude Embedded Schemas","String","False","","","false","","false","","","","","","",

				"ExecuteStoredProcForSchema","Execute Stored Proc For Schema","String","True","","","false","","false","","","","","","",

				"HideConnectionStringInLog","Hide Connection String In Log","boolean","false","","","false","","false","","","","","","",

				"HideProperties","Hide Properties","String","","","","false","","false","","","99","","","",

				"IgnoreTypeErrors","Ignore Type Errors","String","","","","false","","false","","","","","","",

				"IgnoreTypes","Ignore Types","String","","","","false","","false","","","","","","",

				"IncludeSynonyms","Include Synonyms","String","","","","false","","false","","","","","","",

				"Jar","Jar","String","","","","false","","false","","","","","","",

				"JdbcDriverClassName","Jdbc Driver Class Name","String","","","","false","","false","","","","","","",

				"JdbcURL","Jdbc URL","String","","","","false","","false","","","","","","",

				"LogPrefix","Log Prefix","String","","","","false","Logging","false","","20","30","","","",

				"MaxKeyColumnSize","Max Key Column Size","String","","","","false","","false","","","","","","",

				"MaxPacketsToBuffer","Max Packets To Buffer","String","500","","","false","","false","","","","","","",

				"MaxPrecision","Max Precision","String","","","","false","","false","","","","","","",

				"MaxThreads","Max Threads","String","5","","","false","","false","","","","","","",

				"MetadataBidiFormatStr","Metadata Bidi Format Str","String","","","","false","","false","","","","","","",

				"MinimumDateTime","Minimum Date Time","boolean","","","","false","","false","","","","","","",

				"OAuthEncryptKey","OAuth Encrypt Key","String","","","","false","OAuth","false","SENSITIVE","60","10","AuthScheme=Auto,OAuth,OAuth2,OAuthJWT,AzureAD","","",

				"OdaDriverClass","Oda Driver Class","String","","","","false","","false","","","","","","",

				"OdaJndiName","Oda Jndi Name","String","","","","false","","false","","","","","","",

				"OdaPassword","Oda Password","String","","","","false","","false","PASSWORD","","","","","",

				"OdaPropertyConfigId","Oda Property Config Id","String","","","","false","","false","","","","","","",

				"OdaURL","Oda URL","String","","","","false","","false","","","","","","",

				"OdaUser","Oda User","String","","","","false","","false","","","","","","",

				"OEMKey","OEM Key","String","","","","false","","false","SENSITIVE","","","","","",

				"Offline","Offline","boolean","false","","","false","Caching","false","","16","40","","","",

				"PreferredDateFormats","Preferred Date Formats","String","","","","false","","false","","","","","","",

				"PreloadDataLocation","Preload Data Location","String","","","","false","","false","","","","","","FILESELECTOR",

				"Prompt","Prompt","String","","","","false","","false","","","","","","",

				"ProviderPermissions","Provider Permissions","String","All","","","false","","false","","","","","","",

				"PWD","PWD","String","","","","false","","false","PASSWORD","","","","","",

				"Query","Query","String","","","","false","Spark","false","","2","51","","","",

				"QueryCache","Query Cache","String","","","","false","Caching","false","","57","40","","","",

				"RemarksReporting","Remarks Reporting","String","","","","false","","false","","","","","","",

				"ReplaceInvalidDatesWithNull","Replace Invalid Dates With Null","boolean","false","","","false","","false","","","","","","",

				"ReplaceInvalidTypesWithNull","Replace Invalid Types With Null","boolean","false","","","false","","false","","","","","","",

				"ReplicateIgnoreDeletedErrors","Replicate Ignore Deleted Errors","boolean","false","","","false","Caching","false","","58","40","","","",

				"ReplicateInterval","Replicate Interval","String","","","","false","Caching","false","","59","40","","","",

				"ReplicateStartDate","Replicate Start Date","String","","","","false","Caching","false","","60","40","","","",

				"ReturnCatalog","Return Catalog","boolean","","","","false","","false","","","","","","",

				"ReturnSchema","Return Schema","boolean","","","","false","","false","","","","","","",

				"ReturnViewsAsTables","Return Views As Tables","String","","","","false","","false","","","","","","",

				"SchemaCacheDuration","Schema Cache Duration","String","3600","","","false","","false","","","","","","",

				"Scope","Scope","String","","","","false","OAuth","false","","16","10","AuthScheme=Auto,OAuth,OAuth2,OAuthJWT,AzureAD","","",

				"SelectMethod","Select Method","String","","","","false","","false","","","","","","",

				"SetBigStringTryClob","Set Big String Try Clob","boolean","","","","false","","false","","","","","","",

				"SSLCert","SSL Cert","String","","","","false","","false","","","","","","MULTILINE",

				"SupportAccessLinkedMode","Support Access Linked Mode","boolean","True","","","false","","false","","","","","","",

				"SupportsCatalogsInTableDefinitions","Supports Catalogs In Table Definitions","boolean","False","","","false","","false","","","","","","",

				"SupportsSchemasInTableDefinitions","Supports Schemas In Table Definitions","boolean","False","","","false","","false","","","","","","",

				"ThrowsKeyNotFound","Throws Key Not Found","boolean","","","","false","","false","","","","","","",

				"TimeStringFormat","Time String Format","String","","","","false","","false","","","","","","",

				"TransactionAsBatch","Transaction As Batch","boolean","false","","","false","","false","","","","","","",

				"UID","UID","String","","","","false","","false","","","","","","",

				"UploadFileType","Upload File Type","String","CSV","CSV","","false","","false","","5","","","","",

				"URL","URL","String","","","","false","","false","","","","","","",

				"UseCacheInAccessLinkedMode","Use Cache In Access Linked Mode","String","","","","false","","false","","","","","","",

				"UseInternalSecurityAPI","Use Internal Security API","boolean","","","","false","","false","","","","","","",

				"Username","Username","String","","","","false","","false","","","","","","",

				"ValidateStoredProcedureParameters","Validate Stored Procedure Parameters","String","False","","","false","","false","","","","","",""

		        };
	}
}
