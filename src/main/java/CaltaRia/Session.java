/*
 * Session holds the state for one settings name: a request cache, a log built on that cache, and a
 * remote client built on the server URL and that log. The constructor reads several settings,
 * falling back to defaults, and writes them into static fields that every session shares.
 * createRequest builds a RequestInfo, copies the HTTP method and user agent from the current
 * trace, copies the proxy and SSL settings into its config, and wraps it in a
 * DefaultProcessContext. The static helpers fill the input node of such a context, refresh the
 * request and then rebuild its query string, in that order. A static registry keeps function
 * operations in three parallel vectors that share one index.
 */
package CaltaRia;

import java.io.File;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

public class Session {
  /**
   * Stands in for a null settings name, so Settings and every request config get a non-null name.
   */
  static final String EMPTY = "";
  static final String CACHE_SUFFIX = ".cache";
  static final String PREFIX = "x";
  static final String LOCAL_CACHE_URL = "rsbcache://local/";
  public static final String API_VERSION = "v2";
  public static final String ACCESS_LOG_KEY = "access_log";

  /** Send http(s) calls through the remote engine. */
  public static boolean remoteHttp = false;

  /** The operations that find a script a path does not name, and run a database:// script. */
  public static String findOperation = "";
  public static String databaseOperation = DatabaseOperation.class.getName();

  /**
   * UNDEFINED_SNO.
   * Used as the serial number when no serial number is specified.
   */
  static final String UNDEFINED_SNO = "INVALID_UNDEFINED_SNO";
  
  /**
   * Both namespace strings embed API_VERSION, so changing it changes both.
   */
  public static final String NS_URI = "http://www.rssbus.com/ns?RsbOps/" + API_VERSION + "/";
  public static final String ANONYMOUS_NS_URI = "http://www.rssbus.com/ns?RsbOps/" + API_VERSION + "/anonymous/";
    
  /**
   * useNativeJavaCaller.
   * Set from the use_native_java_caller setting, or when the platform is google_app_engine.
   */
  public static boolean useNativeJavaCaller = false;
    
  static {
    // Java allows assigning these fields before their declarations below, and those declarations
    // have no initializer, so the empty strings stay; adding an initializer there would run later
    // and replace them.
    defaultUser="";
    defaultPassword="";
    defaultUrl="";
    defaultDatabase="";
    defaultSchema="";
    defaultCatalog="";
    defaultProfile="";
    defaultRole="";
    defaultLocale="";
  }
  
  public static String defaultUser;

  public static String defaultPassword;
  
  public static String defaultUrl;
  
  public static String defaultDatabase;

  public static String defaultSchema;

  public static String defaultCatalog;

  public static String defaultProfile;

  public static String defaultRole;
  
  public static String defaultLocale;

  /**
   * parsePostQuerystring.
   * Set from the parse_querystring_for_post_request setting.
   */
  public static boolean parsePostQuerystring = true;

  private static Set activeRequests = null;
  
  private File[] tempFiles = null;
  
  public static String platform = "Java";
  
  private String settingsName = null;

  private String serverUrl = null;
  
  private SessionLog transport = null;

  private RequestCache cache = null;

  /**
   * Copied into the config of each request that createRequest builds.
   */
  private String serialNumber =  UNDEFINED_SNO;

  private int mode = 0;

  private Client client = null;

  /**
   * Static and returned as is by getSessionCache, so every caller and every session share and
   * change the same table.
   */
  private static Hashtable sessionCache = new Hashtable();
  
  /**
   * functionClasses, functionArgs and functionResults are parallel: registerFunction appends to
   * all three together, so entry i of each belongs to the same registration.
   */
  private static Vector functionClasses = new Vector();

  private static Vector functionArgs = new Vector();
  
  private static Vector functionResults = new Vector();
  
  public Session(String settingsName, String serverUrl) throws ExecException {
    super();
    if(settingsName == null) {
      this.settingsName = EMPTY;
    }
    else {
      this.settingsName = settingsName;
    }
    this.serverUrl = serverUrl;
    Settings settings = new Settings(this.settingsName);
    // The order matters: the cache takes this session, the log takes the cache, and the client
    // takes the log.
    this.cache = new RequestCache(this);
    this.transport = new SessionLog(cache);
    this.client = new RemoteClient(this.serverUrl, transport);
    // A session setting wins over the default; the field is static, so each new session overwrites
    // the value for all sessions.
    String nativeJavaCallerSetting = Platform.coalesce(settings.get("use_native_java_caller"), DefaultSettings.get("use_native_java_caller"));
    useNativeJavaCaller = "true".equalsIgnoreCase(nativeJavaCallerSetting);
    
    String platformSetting = Platform.coalesce(settings.get("platform"), DefaultSettings.get("platform"));
    if (platformSetting != null) {
      // google_app_engine forces the native caller on, whatever use_native_java_caller said.
      if (platformSetting.equalsIgnoreCase("google_app_engine")) {
        useNativeJavaCaller = true;
      }
      platform = platformSetting;
    }
    String useManagedSecurityApis = Platform.coalesce(settings.get("use_managed_security_api"), DefaultSettings.get("use_managed_security_api"));
    // Only applied when set; the flag is inverted, so for example "false" calls
    // setUnmanaged(true).
    if (!Platform.isEmpty(useManagedSecurityApis)) {
      SecuritySettings.setUnmanaged(!Platform.toBoolean(useManagedSecurityApis, false));
    }
    String parsePostQs = Platform.coalesce(settings.get("parse_querystring_for_post_request"), DefaultSettings.get("parse_querystring_for_post_request"));
    // An empty or missing setting leaves the earlier static value in place.
    if (!Platform.isEmpty(parsePostQs)) {
      parsePostQuerystring = Platform.toBoolean(parsePostQs, true);
    }
  }
  
  public Client getClient() {
    return this.client;
  }
  
  public String getSettingsName() {
    return settingsName;
  }
  
  public String getServerUrl() {
    return serverUrl;
  }
  
  public SessionLog getTransport() {
    return transport;
  }
  
  public RequestCache getCache() {
    return cache;
  }
  
  /**
   * Creates a process context for a new request, configured from this session's settings.
   */
  public ProcessContext createRequest(ResponseWriter input, OutputStream output, OutputStream outputError, ClassResolver classResolver, int executionMode) {
    RequestInfo request = new RequestInfo(this, input, output, outputError, classResolver, executionMode);
    Trace httpRequest = ContextHolder.current();
    
    // HTTP data is copied only when a current trace carries a request and the mode is not MODE_8.
    if ((httpRequest != null) && (httpRequest.getRequest() != null) && (executionMode != ScriptSession.MODE_8)) {
      applyQueryString(request);
      
      // append the http method at the request level.
      String method = httpRequest.getRequest().getMethod().toLowerCase();
      
      // check for method overrides. If the HTTP method is POST and there is an x-http-method header, use that 
      // header value as the http method.
      String methodOverride = httpRequest.getRequest().getHeader("X-HTTP-Method");
      // Only POST honours the override: POST with X-HTTP-Method "DELETE" stores "delete", while
      // GET with the same header stores "get".
      if (method.equalsIgnoreCase("post") && (methodOverride != null)) {
        request.getDataNode().setProperty("data:httpmethod", methodOverride.toLowerCase());
      }
      else {
        request.getDataNode().setProperty("data:httpmethod", method.toLowerCase());
      }  
      String userAgent = httpRequest.getRequest().getHeader("User-Agent");
      if (userAgent != null) {
        request.getDataNode().setProperty("data:useragent", userAgent.toLowerCase());
      }
    }

    request.config.serverUrl = this.serverUrl;
    // Settings are read anew for each request from the session's settings name.
    Settings settings = new Settings(this.settingsName);
    
    // Each proxy and SSL value overwrites the config only when the setting exists, otherwise
    // RequestInfo's own value stays.
    String proxySetting = settings.get("proxy_server");
    if (proxySetting != null) {
      request.config.proxyServer = proxySetting;
    }

    proxySetting = settings.get("proxy_port");
    if (proxySetting != null) {
      request.config.proxyPort = proxySetting;
    }

    proxySetting = settings.get("proxy_user");
    if (proxySetting != null) {
      request.config.proxyUser = proxySetting;
    }

    proxySetting = settings.get("proxy_password");
    if (proxySetting != null) {
      request.config.proxyPassword = proxySetting;
    }

    proxySetting = settings.get("proxy_ssl");
    if (proxySetting != null) {
      request.config.proxySsl = proxySetting;
    }
    
    proxySetting = settings.get("proxy_authscheme");
    if (proxySetting != null) {
      request.config.proxyAuthScheme = proxySetting;
    }
    
    proxySetting = settings.get("proxy_auto");
    if (proxySetting != null) {
      request.config.proxyAuto = proxySetting;
    }

    proxySetting = settings.get("ssl_enabled_protocols");
    if (proxySetting != null) {
      // The protocols setting is parsed into a list rather than stored as a string.
      request.config.sslEnabledProtocols = StringUtil.parseList(proxySetting);
    }
    
    request.config.settingsName = this.settingsName;
    // the installation folder is where the operations keep their data (ProfileOperation)
    request.config.dataFolder = this.settingsName;
    request.config.serialNumber = this.serialNumber;
    return new DefaultProcessContext(request);
  }
  
  /**
   * Sets the query string and the html link of the request.
   * 
   * @param request the request object
   */
  private static void applyQueryString(RequestInfo request) {
    // Send in the html querystring.
    String qs = StringUtil.buildQueryString(request.getOptions());
    // The link is the base URL with "?@html" appended; the query string is built from the options
    // before it.
    request.getNode("_meta").setProperty("rss:link", StringUtil.getBaseUrl() + "?@html");
    request.config.queryString = qs;
  }  
  
  public static void applyInputMap(ProcessContext context, Map input) throws ExecException {
    RequestInfo request = ((DefaultProcessContext)context).getRequestInfo();
    fillInputMap(request, input);
  }
  
  /**
   * Copies the entries of the map into the input node of the request.
   */
  public static void fillInputMap(RequestInfo request, Map input) throws ExecException {
    ItemNode inputNode = request.getNode("_input");    
    
    // for the options node simply set * as the property name.
    inputNode.setName("*");

    if(input != null) {
      // Each key is read through Threads helpers; its value decides how it is added.
      for(KeyIterator iterator = Threads.keys(input); iterator.hasNext();) {
        String propertyName = (String)iterator.next();
        Object valueObj = Threads.get(input, propertyName);
        
        // Names with no prefix are qualified before use; prefixed names pass through unchanged.
        if (StringUtil.getPrefix(propertyName) == null) {
          propertyName = Platform.qualifyName(propertyName);
        }
        
        // A String adds one property; a List adds one property per element under the name plus
        // "#", so a list of two strings gives two entries. Other value types are skipped, and a
        // non-String list element throws ClassCastException.
        if(valueObj instanceof String) {
          inputNode.addProperty(propertyName, (String)valueObj);
        }
        else if(valueObj instanceof List) {
          for(Iterator list = ((List)valueObj).iterator(); list.hasNext();) {
            String value = (String) list.next();
            inputNode.addProperty(propertyName + "#", value);
          }
        }
      }
    }
    
    // The refresh runs before the query string is rebuilt from the options.
    request.refresh();
    
    // Send in the querystring & options.
    applyQueryString(request);    
  }
  
  /**
   * Copies the entries of the map into the item the context reads, as into a request's input.
   */
  public static void fillInputMap(ScriptContext context, Map input) throws ExecException {
    // A RequestInfo with no session or streams is built only to reuse the conversion above; its
    // _input node is then merged into the node the context reads.
    RequestInfo request = new RequestInfo(null, null, null, null, null, 0);
    fillInputMap(request, input);
    context.getReadNode().merge(request.getNode("_input"));
  }

  public static void applyInputRecord(ProcessContext context, InvokeParams inputRecord) throws ExecException {
    RequestInfo request = ((DefaultProcessContext)context).getRequestInfo();
    ItemNode inputNode = request.getNode("_input");    

    // for the options node simply set * as the property name.
    inputNode.setName("*");
    // inputRecord must be a LogRequestCallback, or the cast throws ClassCastException.
    inputNode.copyFrom(((LogRequestCallback)inputRecord).getNode(), false);
    
    request.refresh();
    
    // Send in the querystring & options.
    applyQueryString(request);
  }
  
  public static void processWithOptions(ProcessContext context, ProcessUse processUse, boolean htmlOutput) throws ExecException {
    RequestInfo request = ((DefaultProcessContext)context).getRequestInfo();
    
    ODataRequestWriter writer = new ODataRequestWriter();
    // The writer fills the request; its input options are committed only afterwards.
    writer.fillRequestInfo(request, processUse, htmlOutput);
    
    // Commit the input options.
    ItemNode optionsNode = request.getNode("_input");
    StringUtil.commit(optionsNode);
  }
  
  public static void processUse(ProcessContext context, ProcessUse processUse) throws ExecException {
    RequestInfo request = ((DefaultProcessContext)context).getRequestInfo();
    boolean isWebPayload = false;
    
    String[] expression = processUse.getExpressions();
    // The loop stops at the first expression matching "@soap"; null expressions leave the default
    // writer in use.
    for (int i = 0; !isWebPayload && expression != null && i < expression.length; ++i) {
      isWebPayload = Platform.matches("@soap", expression[i]);
    }
    
    // Add the ProcessUse representation to the Input node        
    (isWebPayload ? new SoapRequestWriter() : new DefaultRequestWriter()).write(request, processUse);
    
    request.refresh();
    
    // Commit the input options.
    ItemNode optionsNode = request.getNode("_input");
    StringUtil.commit(optionsNode);
    
    // Each up_ option is copied under its name without the three-character prefix, so "up_title"
    // also appears as "title"; the original is kept.
    if(request.config.renameUpdateOptions) {
      ItemNode inputNode = request.getOptions();
      // Copy each up_ option under its name without the prefix.
      Vector nameSpacedOptions = inputNode.findNames("up_*");
      for(int i = 0; i < nameSpacedOptions.size(); i++) {
        String property = (String)nameSpacedOptions.get(i);
        String value = inputNode.getProperty(property);
        inputNode.addProperty(property.substring(3), value);
      }
      
    }
    // The query string is built last, so it includes the renamed options.
    applyQueryString(request);
  }
  
  /**
   * The null check lets close run more than once; the cache is cleared before it is dropped.
   */
  public void close() {
    if (this.cache != null) {
      this.cache.clear();
    }
    this.cache = null;
    this.transport = null;
  }

  @Override
  public void finalize() throws Throwable {
    this.close();
    super.finalize();
  }
    
  public static Hashtable getSessionCache() {
    return sessionCache;
  }

  /**
   * A null operation is ignored; null args are stored and later read back as an empty array.
   */
  public static void registerFunction(FileOperation classType, InvokeParams[] args) {
    if (classType != null) {
      functionClasses.add(classType);
      functionArgs.add(args);
      functionResults.add(null);
    }
  }

  /**
   * New vectors replace the old ones, so indexes obtained before this call no longer match any
   * entry.
   */
  public static void clearRegistry() {
    functionClasses = new Vector();
    functionArgs = new Vector();
    functionResults = new Vector();
  }

  /**
   * Returns the index of the last registered function of the same class, or -1.
   */
  public static int indexOfFunction(FileOperation classType) {
    // The loop does not stop at a match, so the last registration wins; classes must be identical,
    // so a subclass does not match, and a null classType throws NullPointerException.
    int index = -1;
    for (int i = 0; i < functionClasses.size(); i++) {
      FileOperation operation = (FileOperation)functionClasses.get(i);
      if (classType.getClass() == operation.getClass()) {
        index = i;
      }
    }
    return index;
  }

  /**
   * Index -1 gives null, while a registration stored with null args gives an empty array.
   */
  public static InvokeParams[] getFunctionArgs(int index) {
    InvokeParams[] args = null;
    if (index != -1) {
      args = (InvokeParams[])functionArgs.get(index);
      if (args == null) {
        args = new InvokeParams[0];
      }
    }
    return args;
  }

  /**
   * The index must come from indexOfFunction after registration; an index out of range makes
   * Vector throw.
   */
  public static void setFunctionResult(InvokeParams result, int index) {
    functionResults.set(index, result);
  }

  /**
   * Returns null when the class was never registered or no result has been set for its last
   * registration.
   */
  public static InvokeParams getFunctionResult(FileOperation classType) {
    InvokeParams result = null;
    int index = indexOfFunction(classType);
    
    if (index != -1) {
      result = (InvokeParams)functionResults.get(index);
    }
    return result;
  }
}
