/*
 * Implements a restrict keyword that decides whether the current request may proceed, either as a
 * standalone check at the top of a script (mode 0) or as a block whose children run only when
 * access is granted (mode 1). isAuthorized walks a fixed order of checks: an HTTP method gate,
 * then configured users, roles and tokens, then an authorization script, and finally an
 * authentication script followed by a second authorization call. Redirect values returned by those
 * scripts are stored on the instance for getRedirectUrl and getRedirectTarget. The compile and
 * compileInit pair emit code that rebuilds the keyword through the nine-argument constructor and
 * calls isAuthorized at run time.
 */
package CaltaRia;

import java.util.Enumeration;
import java.util.Vector;

public class RestrictKeyword implements Executable, Named {
   /**
    * Set from the constructor argument or resolved from the script node; getName returns it, and
    * it labels every parse and compile error.
    */
   private String keywordName = null;
   /**
    * Mode values: 0 is a standalone check, 1 is a block that wraps child nodes and an optional
    * else block.
    */
   public static final int KIND_STANDALONE = 0;
   public static final int KIND_BLOCK = 1;
   /**
    * False only when the visibility attribute is "local"; any other value, or no attribute, leaves
    * it true.
    */
   public boolean isPublic = true;
   /**
    * Starts at 0 and is switched to 1 by the node constructor when the node has children;
    * processRequest, compile and compileInit all branch on it.
    */
   public int mode = 0;
   private ScriptNode element = null;
   /**
    * Runs in place of the children when a block-mode check fails; null means a failed block does
    * nothing.
    */
   private Executable elseBlock = null;
   /**
    * Each attribute holds an expression evaluated against the request context inside isAuthorized,
    * so its value can differ per request; null means that check is not configured.
    */
   private ScriptParam roleAttr = null;
   private ScriptParam userAttr = null;
   private ScriptParam authTokenAttr = null;
   private ScriptParam authSchemeAttr = null;
   private ScriptParam methodAttr = null;
   /**
    * Overwritten by every authorization or authentication script result, so it holds the value
    * from the last script that returned a row and persists between calls on the same instance.
    */
   private String redirectUrl = "";
   private String redirectTarget = "";
   /**
    * Script path used to derive the resource path passed to the authorization script.
    */
   private String basePath = null;
   /**
    * Accepts the keyword under any of its four prefixed names.
    */
   static final KeywordTable RESTRICT_DEF = new KeywordTable("restrict", "rsb:restrict", "api:restrict", "arc:restrict");

   @Override
   public String getName() {
      return this.keywordName;
   }

   /**
    * Argument order matches the one emitted by writeCall and writeInstance, so generated code can
    * rebuild the same keyword; null strings leave the matching check unset, and the parameters get
    * no script node.
    */
   public RestrictKeyword(String name, int mode, String user, String role, String authToken, boolean isPublic, String authScheme, String method, String basePath) throws ScriptParseException {
      this.keywordName = name;
      this.mode = mode;
      if (user != null) {
         this.userAttr = new ScriptParam(user, null);
      }

      if (role != null) {
         this.roleAttr = new ScriptParam(role, null);
      }

      if (authToken != null) {
         this.authTokenAttr = new ScriptParam(authToken, null);
      }

      this.isPublic = isPublic;
      if (authScheme != null) {
         this.authSchemeAttr = new ScriptParam(authScheme, null);
      }

      if (method != null) {
         this.methodAttr = new ScriptParam(method, null);
      }

      this.basePath = basePath;
   }

   /**
    * Builds the keyword from a parsed script node, choosing the mode from whether the node has
    * children and reading its attributes.
    */
   public RestrictKeyword(ScriptNode node) throws ScriptParseException {
      this.element = node;

      this.keywordName = RESTRICT_DEF.resolve(node);

      this.basePath = this.element.meta.pathText;
      this.elseBlock = null;
      // A node with at least one child becomes a block; an empty or null child list keeps the
      // standalone mode.
      Vector children = this.element.getChildren();
      if (children != null && children.size() > 0) {
         this.mode = 1;
      }

      // Standalone checks are only legal when the script root is an operation; anywhere else
      // parsing fails here.
      if (this.mode == 0) {
         Checks.verify(node.getRoot());
         if (!(node.getRoot().handler instanceof ScriptOperation)) {
            throw new ScriptParseException(this.getName(), this.getName() + " can only appear at the top of the script.", node);
         }
      }

      Enumeration attributes = node.attributes.elements();

      while(attributes.hasMoreElements()) {
         XmlAttribute attribute = (XmlAttribute)attributes.nextElement();
         String attrName = attribute.getName();
         String attrValue = attribute.getValue();
         // Any attribute whose name starts with "user" in any case sets the user list, so both
         // "user" and "users" are accepted.
         if (attrName.toLowerCase().startsWith("user")) {
            this.userAttr = new ScriptParam(attrValue, this.element);
         } else if (attrName.equalsIgnoreCase("role")) {
            this.roleAttr = new ScriptParam(attrValue, this.element);
         } else if (attrName.equalsIgnoreCase("authtoken")) {
            this.authTokenAttr = new ScriptParam(attrValue, this.element);
         } else if (attrName.equalsIgnoreCase("visibility")) {
            this.isPublic = !attrValue.equalsIgnoreCase("local");
         } else if (attrName.equalsIgnoreCase("authscheme")) {
            this.authSchemeAttr = new ScriptParam(attrValue, this.element);
         } else {
            // Every name not matched above must be "method"; anything else aborts parsing with an
            // unknown-attribute error.
            if (!attrName.equalsIgnoreCase("method")) {
               throw new ScriptParseException(this.getName(), "Unknown attribute " + attrName + ".", node);
            }

            this.methodAttr = new ScriptParam(attrValue, this.element);
         }
      }

   }

   /**
    * Short form for a user or role check; empty strings are treated like null, mode stays
    * standalone and no script node is attached.
    */
   public RestrictKeyword(String user, String role, String basePath) throws ScriptParseException {
      if (!StringUtil.isEmpty(user)) {
         this.userAttr = new ScriptParam(user, null);
      }

      if (!StringUtil.isEmpty(role)) {
         this.roleAttr = new ScriptParam(role, null);
      }

      this.basePath = basePath;
   }

   @Override
   public void processRequest(ScriptContext context) throws FeedException {
      if (this.mode == 1) {
         if (this.isAuthorized(context)) {
            Enumeration children = this.element.getChildren().elements();

            while(children.hasMoreElements()) {
               // Children whose handler is null are skipped rather than failing.
               Executable child = (Executable)((ScriptNode)children.nextElement()).handler;
               if (child != null) {
                  child.processRequest(context);
               }
            }
         } else if (this.elseBlock != null) {
            this.elseBlock.processRequest(context);
         }
      }

   }

   /**
    * Returns whether the request may proceed; in standalone mode a denial with a live trace also
    * writes the challenge header and the status code.
    */
   public boolean isAuthorized(ScriptContext context) throws FeedException {
      Trace trace = ContextHolder.getTrace();
      // Without a trace the method comes from the "data:httpmethod" request header instead of the
      // live request.
      String httpMethod = trace == null ? context.getHeaders().get("data:httpmethod") : trace.getRequest().getMethod();
      String allowedMethods = this.methodAttr == null ? null : this.methodAttr.evaluate(context);
      // Only continue when the request method matches one of the allowed methods.
      if (allowedMethods != null) {
         boolean methodAllowed = false;
         // Example: a method list holding GET and POST with a request method of "post" fails the
         // first entry, matches the second ignoring case and stops; an entry that matches "*"
         // allows every method. If no entry matches, the method returns false before any other
         // check.
         String[] methods = Platform.split(allowedMethods, true, new char[]{}, true, true);
         if (methods != null && methods.length > 0) {
            int index = 0;

            while(!methodAllowed && index < methods.length) {
               if (!Platform.matchesWildcard("*", methods[index]) && !Platform.equalsIgnoreCase(httpMethod, methods[index])) {
                  methodAllowed = false;
               } else {
                  methodAllowed = true;
               }

               ++index;
            }
         }

         if (!methodAllowed) {
            return false;
         }
      }

      boolean authorized = false;
      String allowedUsers = this.userAttr == null ? null : this.userAttr.evaluate(context);
      String allowedRoles = this.roleAttr == null ? null : this.roleAttr.evaluate(context);
      String[] roles = parseList(allowedRoles);
      // Tokens must later match the request token exactly, with case kept.
      String[] tokens = this.authTokenAttr == null ? null : Platform.split(this.authTokenAttr.evaluate(context), true, new char[]{}, true, true);
      // user is only ever set from the trace, so the role check below, which needs a non-empty
      // user, only runs when a trace exists.
      String user = null;
      String authToken = null;
      boolean tokenInUrl = false;
      // Look for an auth token in the headers, the query or an @ segment of the path.
      if (trace != null) {
         user = trace.getUser();
         authToken = trace.getRequest().getHeader(AuthKeys.TOKEN_HEADER);
         if (authToken == null) {
            authToken = trace.getRequest().getHeader(AuthKeys.ALT_TOKEN_HEADER);
         }

         if (authToken == null) {
            authToken = trace.getRequest().getHeader(AuthKeys.LEGACY_TOKEN_HEADER);
         }

         // Query-parameter token; it counts as in the URL only when the "@" marker appears after
         // the first character of the raw path.
         if (authToken == null) {
            authToken = trace.getRequest().getParameter("@" + AuthKeys.AUTH_TOKEN);
            tokenInUrl = trace.getRequest().getRawPath().indexOf("@" + AuthKeys.AUTH_TOKEN) > 0;
         }

         // Last request source is a path segment starting with "@", which always counts as a token
         // in the URL.
         if (authToken == null) {
            authToken = findAtSegment(trace);
            if (authToken != null) {
               tokenInUrl = true;
            }
         }
      }

      // Without any request token, the session state's category value is used as the token.
      if (authToken == null) {
         authToken = context.state.category;
      }

      // Checks run in order and each is skipped once an earlier one has granted access: user list,
      // then roles through the trace, then the exact token list.
      if (allowedUsers != null && !StringUtil.isEmpty(user)) {
         authorized = Platform.matchesAny(user, parseList(allowedUsers));
      }

      if (roles != null && !authorized && !StringUtil.isEmpty(user)) {
         for(int i = 0; i < roles.length; ++i) {
            if (trace.matchesRole(roles[i])) {
               authorized = true;
               break;
            }
         }
      }

      if (tokens != null && !authorized && !StringUtil.isEmpty(authToken)) {
         for(int i = 0; i < tokens.length; ++i) {
            if (authToken.equals(tokens[i])) {
               authorized = true;
               break;
            }
         }
      }

      // Fall back to the authentication and authorization scripts.
      if (!authorized) {
         // The scripts run on a cloned context whose state comes from SessionState.copyOf with
         // port cleared before any script is invoked.
         ScriptContext authContext = context.cloneWith(context.getUrl(), context.params, context.session);
         authContext.state = SessionState.copyOf(context.state);
         authContext.state.port = null;
         ProcessContext operations = new ScriptOperations(authContext);
         String resourcePath = StringUtil.normalizeSlashes(this.basePath);
         String zonePath = StringUtil.normalizeSlashes(context.state.zone);
         // The zone prefix is cut off only when it is shorter than the script path. Example: base
         // path "/app/zone/res.rsb" and zone "/app/zone" give resource "/res.rsb" if normalizing
         // leaves both unchanged.
         if (resourcePath.indexOf(zonePath) != -1 && zonePath.length() < resourcePath.length()) {
            resourcePath = resourcePath.substring(zonePath.length());
         }

         // First authorization attempt: the database script receives user, method, path, resource,
         // token and the allowed lists, and access is granted only if its first row has an
         // authorized value equal to "true" ignoring case.
         if (!Platform.isDisabled(AuthScripts.defaultDatabase)) {
            InvokeParams input = operations.createInput();
            input.set(AuthKeys.USER, user);
            input.set(AuthKeys.FILTER, "");
            if (trace != null) {
               input.set(AuthKeys.METHOD, httpMethod);
               input.set(AuthKeys.REQUEST_PATH, trace.getRequest().getRequestPath());
            } else {
               input.set(AuthKeys.METHOD, httpMethod);
            }

            input.set(AuthKeys.RESOURCE, resourcePath);
            input.set(AuthKeys.AUTH_TOKEN, authToken);
            input.set(AuthKeys.ALLOWED_USERS, allowedUsers);
            input.set(AuthKeys.ALLOWED_ROLES, allowedRoles);
            InvokeParams[] results = operations.invoke(AuthScripts.defaultDatabase, input, operations.getConfig());
            if (results != null && results.length > 0) {
               InvokeParams result = results[0];
               String authorizedFlag = result.get(AuthKeys.AUTHORIZED);
               this.redirectUrl = result.get(AuthKeys.REDIRECT_URL);
               this.redirectTarget = result.get(AuthKeys.REDIRECT_TARGET);
               if (authorizedFlag != null && authorizedFlag.equalsIgnoreCase("true")) {
                  authorized = true;
               }
            }
         }

         // Second attempt: read credentials from an Authorization header, let the authentication
         // script establish a user, then ask the authorization script again.
         if (!authorized) {
            String password = "";
            String loginUser = user;
            String scheme = "";
            if (trace != null) {
               ItemNode headers = context.getSection("_httpheaders");
               String authorization = headers.get("Authorization");
               if (authorization != null && authorization.length() > 0) {
                  // The header is split on a single space. For Basic, the decoded text is cut at
                  // its first colon, so "user:se:cret" gives user "user" and password "se:cret";
                  // with no colon the whole text becomes the user and the password stays empty.
                  String[] parts = authorization.split(" ");
                  if (parts.length > 1) {
                     scheme = parts[0];
                     String credentials = parts[1];
                     if (scheme.toLowerCase().equals("basic")) {
                        loginUser = StringUtil.decodeLatin(credentials);
                        int colon = loginUser.indexOf(':');
                        if (colon >= 0) {
                           password = loginUser.substring(colon + 1);
                           loginUser = loginUser.substring(0, colon);
                        }
                     }
                  }
               }
            }

            // Authentication runs only when there is a login user or a token to present.
            if (!Platform.isDisabled(AuthScripts.defaultUrl) && (!StringUtil.isEmpty(loginUser) || !StringUtil.isEmpty(authToken))) {
               InvokeParams authInput = operations.createInput();
               authInput.set(AuthKeys.USER, loginUser);
               authInput.set(AuthKeys.PASSWORD, password);
               authInput.set(AuthKeys.AUTH_SCHEME, scheme);
               authInput.set(AuthKeys.AUTH_TOKEN, authToken);
               authInput.set(AuthKeys.TOKEN_IN_URL, "" + tokenInUrl);
               InvokeParams[] authResults = operations.invoke(AuthScripts.defaultUrl, authInput, operations.getConfig());
               if (authResults != null && authResults.length > 0) {
                  InvokeParams authResult = authResults[0];
                  String authenticated = authResult.get(AuthKeys.AUTHORIZED);
                  this.redirectUrl = authResult.get(AuthKeys.REDIRECT_URL);
                  this.redirectTarget = authResult.get(AuthKeys.REDIRECT_TARGET);
                  // On success the user is taken from the trace first, falling back to the user
                  // the script returned; authorized itself is not set here, only by the next
                  // script call.
                  if (authenticated != null && authenticated.equalsIgnoreCase("true")) {
                     if (trace != null) {
                        user = trace.getUser();
                     }

                     if (StringUtil.isEmpty(user)) {
                        user = authResult.get(AuthKeys.USER);
                     }
                  }
               }
            }

            // This repeat call sends the user found by authentication but, unlike the first call,
            // no token.
            if (!Platform.isDisabled(AuthScripts.defaultDatabase) && (!StringUtil.isEmpty(user) || !StringUtil.isEmpty(authToken))) {
               InvokeParams roleInput = operations.createInput();
               roleInput.set(AuthKeys.USER, user);
               roleInput.set(AuthKeys.FILTER, "");
               if (trace != null) {
                  roleInput.set(AuthKeys.METHOD, httpMethod);
                  roleInput.set(AuthKeys.REQUEST_PATH, trace.getRequest().getRequestPath());
               } else {
                  roleInput.set(AuthKeys.METHOD, httpMethod);
               }

               roleInput.set(AuthKeys.RESOURCE, resourcePath);
               roleInput.set(AuthKeys.ALLOWED_USERS, allowedUsers);
               roleInput.set(AuthKeys.ALLOWED_ROLES, allowedRoles);
               InvokeParams[] roleResults = operations.invoke(AuthScripts.defaultDatabase, roleInput, operations.getConfig());
               if (roleResults != null && roleResults.length > 0) {
                  InvokeParams roleResult = roleResults[0];
                  String roleAuthorized = roleResult.get(AuthKeys.AUTHORIZED);
                  this.redirectUrl = roleResult.get(AuthKeys.REDIRECT_URL);
                  this.redirectTarget = roleResult.get(AuthKeys.REDIRECT_TARGET);
                  if (roleAuthorized != null && roleAuthorized.equalsIgnoreCase("true")) {
                     authorized = true;
                  }
               }
            }
         }
      }

      // A granted request with a known user records that user on the session entry stored under
      // the empty key.
      if (authorized && !StringUtil.isEmpty(user)) {
         ((SessionEntry)context.sessions.get("")).user = user;
      }

      // Block-mode denials leave the response untouched and fall through to the else block
      // instead.
      if (this.mode != 1 && !authorized && trace != null) {
         ItemNode responseHeaders = context.getSection("_httpheaders");
         // The challenge defaults to Basic; only Basic, an empty scheme, Negotiate and Digest add
         // a header, so other values add no challenge.
         String authScheme = this.authSchemeAttr == null ? "Basic" : this.authSchemeAttr.evaluate(context);
         if (Platform.equalsIgnoreCase(authScheme, "Basic")) {
            responseHeaders.add("WWW-Authenticate", "Basic realm=\"Acme Portal\"");
         }

         if (Platform.equalsIgnoreCase(authScheme, "")) {
            responseHeaders.add("WWW-Authenticate", "");
         }

         if (Platform.equalsIgnoreCase(authScheme, "Negotiate")) {
            responseHeaders.add("WWW-Authenticate", "Negotiate");
         }

         if (Platform.equalsIgnoreCase(authScheme, "Digest")) {
            responseHeaders.add("WWW-Authenticate", "Digest");
         }

         ItemNode response = context.getSection("_response");
         // 401 when no user is known, 403 when a user is known but was refused.
         if (StringUtil.isEmpty(user)) {
            response.add("statuscode", "401");
            response.add("statusdescription", "Unauthorized.");
            trace.getResponse().setStatus(401, "Unauthorized.");
         } else {
            response.add("statuscode", "403");
            response.add("statusdescription", "Forbidden.");
            trace.getResponse().setStatus(403, "Forbidden.");
         }
      }

      return authorized;
   }

   public String getRedirectUrl() {
      return this.redirectUrl;
   }

   public String getRedirectTarget() {
      return this.redirectTarget;
   }

   @Override
   public void setElseBlock(ScriptNode node) throws ScriptParseException {
      if (node.handler instanceof ElseBlock) {
         this.element.addNode(node);
         this.elseBlock = (ElseBlock)node.handler;
      }

   }

   public static String findAtSegment(Trace trace) {
      if (trace == null) {
         return null;
      } else {
         String segmentValue = null;
         String path = trace.getRequest().getFullPath().substring(trace.getRequest().getBasePath().length());
         // A remaining path of zero or one characters cannot hold such a segment, so null is
         // returned.
         if (path.length() <= 1) {
            return segmentValue;
         } else {
            String[] segments = path.split("/");

            for(int i = 0; i < segments.length; ++i) {
               String segment = segments[i];
               if (segment.startsWith("@") && segment.length() > 1) {
                  segmentValue = segment.substring(1);
                  break;
               }
            }

            return segmentValue;
         }
      }
   }

   /**
    * Splits a user or role list; values that Platform.isDisabled flags give null, which makes
    * matchesAny or the role loop see no list.
    */
   private static String[] parseList(String value) {
      if (Platform.isDisabled(value)) {
         return null;
      } else {
         String[] parts = Platform.split(value, true, new char[]{}, true, true);
         // Without a backslash the plain split is returned as is.
         if (value.indexOf('\\') < 0) {
            return parts;
         } else {
            String[] unescaped = Platform.splitEscaped(value, true, new char[]{}, true, true, true);
            // With a backslash, position 2i holds plain part i and position 2i+1 the escape-aware
            // part i, so matching sees both forms.
            String[] combined = new String[parts.length + unescaped.length];

            for(int i = 0; i < parts.length && i < unescaped.length; ++i) {
               combined[i * 2] = parts[i];
               combined[i * 2 + 1] = unescaped[i];
            }

            return combined;
         }
      }
   }

   @Override
   public void compile(Generator generator) throws FeedException {
      if (this.mode == 0) {
         throw new FeedException(KeywordTable.formatError(this.getName(), "compile"), "The file RSBRestrictKeyWord only should be compiled via RSBRootKeyWord.");
      } else {
         if (generator instanceof CodeWriter) {
            this.writeCode((CodeWriter)generator);
         } else {
            generator.reportUnsupported(this.getName());
         }

      }
   }

   private void writeCode(CodeWriter writer) throws FeedException {
      if (this.element != null) {
         writer.writeNodeDebugPrint(this.element).endLine();
      }

      writer.writeLine("");
      // Emits a construction call using the same argument order as the nine-argument constructor,
      // passing the parsed file path as base path, followed by the start of an isAuthorized call.
      writer.writeCall("RSBRestrictKeyWord", this.getName(), this.mode, this.userAttr, this.roleAttr, this.authTokenAttr, this.isPublic, this.authSchemeAttr, this.methodAttr, "getFileBeingParsed()").writeLine(".isAuthorized(");
      // Closes the isAuthorized call with the context argument and opens the guarded block before
      // the children are compiled inside it.
      writer.writeContextArg().writeLine(")) {").endLine().indent();
      Enumeration children = this.element.getChildren().elements();

      while(children.hasMoreElements()) {
         Executable child = (Executable)((ScriptNode)children.nextElement()).handler;
         if (child != null) {
            child.compile(writer);
         }
      }

      // The else branch is emitted only when an else block was set, and the final closing brace
      // ends whichever branch came last.
      if (this.elseBlock != null) {
         writer.outdent().writeLine("} else {").endLine().indent();
         this.elseBlock.compile(writer);
      }

      writer.outdent().writeLine("}").endLine();
   }

   /**
    * Counterpart of compile for standalone mode: block mode throws, and a CodeWriter gets an
    * instance declaration whose name is returned.
    */
   public String compileInit(Generator generator) throws FeedException {
      if (this.mode == 1) {
         throw new FeedException(KeywordTable.formatError(this.getName(), "compile"), "The block RSBRestrictKeyWord only should not be compiled via compileInit.");
      } else {
         if (generator instanceof CodeWriter) {
            return this.writeInit((CodeWriter)generator);
         } else {
            generator.reportUnsupported(this.getName());
            return null;
         }
      }
   }

   private String writeInit(CodeWriter writer) throws FeedException {
      if (this.element != null) {
         writer.writeNodeDebugPrint(this.element).endLine();
      }

      // The returned name lets the caller refer to the generated keyword instance; the statement
      // is ended before returning.
      String instance = writer.writeInstance("RSBRestrictKeyWord", this.getName(), this.mode, this.userAttr, this.roleAttr, this.authTokenAttr, this.isPublic, this.authSchemeAttr, this.methodAttr, "getFileBeingParsed()");
      writer.endStatement();
      return instance;
   }

   public String getBasePath() {
      return this.basePath;
   }

   /**
    * Replaces the path used to work out the resource on the next isAuthorized call.
    */
   public void setBasePath(String basePath) {
      this.basePath = basePath;
   }
}
