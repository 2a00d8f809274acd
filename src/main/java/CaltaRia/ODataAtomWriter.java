/*
 * Base for OData response writers that negotiates the protocol version per request, sets the
 * response headers and renders error bodies in JSON or Atom XML. applyRequestHeaders must run
 * first: it calls negotiateVersion, and the resulting version then chooses namespaces, the
 * operation-import tag, the error layout and the date format. Output accumulates in the shared
 * StringBuffer through the property writers, and flushBuffer sends it to the stream and empties
 * it. Subclasses provide processRequest and writeEntity, and can override isJson to switch the
 * content type and error format.
 */
package CaltaRia;

import java.io.OutputStream;

/**
 * Base class for writing responses in the OData format
 */
abstract class ODataAtomWriter implements FormatterRegistry {
    /**
     * Plain doubles compared with <= and >= against version, so fractional versions such as 3.5
     * fall between them.
     */
    public static final double VERSION_1 = 1.0;
    public static final double VERSION_2 = 2.0;
    public static final double VERSION_3 = 3.0;
    public static final double VERSION_4 = 4.0;

    /**
     * Qualified type names; the unqualified forms below serve the same types without the prefix.
     */
    protected static String EDM_STRING   = "Edm.String";
    protected static String EDM_DATETIME = "Edm.DateTime";
    protected static String EDM_INT32    = "Edm.Int32";
    protected static String EDM_BOOLEAN  = "Edm.Boolean";
    protected static String EDM_DOUBLE   = "Edm.Double";
    protected static String EDM_DECIMAL  = "Edm.Decimal";
    protected static String EDM_BINARY   = "Edm.Binary";
    protected static String EDM_GUID     = "Edm.Guid";

    protected static String STRING_TYPE = "String";
    protected static String DATETIME_OFFSET_TYPE = "DateTimeOffset";
    protected static String DATE_TYPE = "Date";
    protected static String INT32_TYPE = "Int32";
    protected static String BOOLEAN_TYPE = "Boolean";
    protected static String DOUBLE_TYPE = "Double";
    protected static String DECIMAL_TYPE = "Decimal";
    protected static String BINARY_TYPE = "Binary";
    protected static String GUID_TYPE = "Guid";

    /**
     * Each deeper level adds one two-space unit, so INDENT3 is six spaces.
     */
    protected static String INDENT = "  ";
    protected static String INDENT2 = INDENT+INDENT;
    protected static String INDENT3 = INDENT2+INDENT;
    protected static String INDENT4 = INDENT3+INDENT;
    protected static String INDENT5 = INDENT4+INDENT;

    /**
     * These namespaces come in pairs, and the getters below pick the older form for version 3.0
     * and below.
     */
    protected static final String NS_ATOM = "http://www.w3.org/2005/Atom";
    protected static final String NS_DATASERVICES = "http://schemas.microsoft.com/ado/2007/08/dataservices";
    protected static final String NS_DATA = "http://docs.oasis-open.org/odata/ns/data";
    protected static final String NS_DATASERVICES_METADATA = "http://schemas.microsoft.com/ado/2007/08/dataservices/metadata";
    protected static final String NS_METADATA = "http://docs.oasis-open.org/odata/ns/metadata";

    protected static final String NS_APP = "http://www.w3.org/2007/app";

    protected static final String NS_DATASERVICES_SCHEME = "http://schemas.microsoft.com/ado/2007/08/dataservices/scheme";
    protected static final String NS_SCHEME = "http://docs.oasis-open.org/odata/ns/scheme";

    /**
     * Status codes that reportError chooses between.
     */
    protected static final int STATUS_SERVER_ERROR = 500;
    protected static final int STATUS_BAD_REQUEST = 400;
    protected static final int STATUS_NO_CONTENT = 204;
    protected static final int STATUS_OK = 200;

    protected static final String TITLE_KEY = "odata:title";
    protected static final String CONTAINER_KEY = "odata:container";
    protected static final String SEPARATOR = ", ";
    /**
     * Dividing a difference of ticks by 10000 converts it to milliseconds, which formatValue
     * relies on.
     */
    private static final long TICKS_EPOCH_OFFSET = 62135596800000L * 10000L;  // .NET ticks (100ns) from 0001-01-01 to 1970-01-01

    /**
     * Default date format, replaceable per request through odata:datetimeformat and echoed in the
     * X-DateTime-Format header.
     */
    protected static final String DATETIME_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.ffffzzz";
    protected static final String DATE_FORMAT = "yyyy-MM-dd";

    /**
     * When set, this stream takes precedence over the context output in flushBuffer.
     */
    public OutputStream outputStream = null;
    /**
     * Starts at 4.0 and is overwritten by negotiateVersion; versionString stays empty until
     * negotiation runs.
     */
    protected double version = VERSION_4;
    protected String versionString = "";

    /**
     * Shared by every writer method; flushBuffer clears it after writing.
     */
    protected StringBuffer buffer = new StringBuffer();

    protected boolean enabled = false;
    protected boolean useServerErrorCode = false;
    /**
     * applyRequestHeaders overwrites this from the odata:container setting on each call.
     */
    protected String containerName = "SampleDB";

    protected String titleName = "";
    protected OperationHandler currentSet = null;
    /**
     * Instance state, so an override from one request stays in effect for later requests on the
     * same writer.
     */
    private String dateFormat = DATETIME_FORMAT;

    public ODataAtomWriter() {
    }

    @Override
    public void applyRequestHeaders(ScriptContext context) throws ExecException {
        // Negotiation must precede the header block because the version headers below read
        // versionString.
        negotiateVersion(context);
        ItemNode settings = context.getParams();

        // Only a non-empty setting replaces the current format.
        if (!Platform.isNullOrEmpty(settings.getValue("odata:datetimeformat", true))) {
            dateFormat = settings.getValue("odata:datetimeformat", true);
        }

        // All headers are skipped when the context has no _httpheaders item.
        if (context.getItem("_httpheaders") != null) {
            // X-Powered-By is written only when this context flag is set, and the free-license
            // setting is read with true as its fallback.
            if (context.hasFlag(7)) {
                if (Platform.toBoolean(settings.getValue("odata:isfreelicense", true), true)) {
                    context.getItem("_httpheaders").put("X-Powered-By", "Acme Gateway - Free License");
                } else {
                    String appName = settings.getValue("odata:appname", true);
                    // A configured app name matching the built-in name gets the built-in header
                    // text; any other name is sent as given.
                    if(Platform.textEquals("AcmeGateway", appName)) {
                        context.getItem("_httpheaders").put("X-Powered-By", "Acme Gateway");
                    } else {
                        context.getItem("_httpheaders").put("X-Powered-By", appName);
                    }
                }
            }

            context.getItem("_httpheaders").put("Content-Type", getContentType(context));
            context.getItem("_httpheaders").put("X-DateTime-Format", dateFormat);

            // Versions below 4.0 use DataServiceVersion, and 4.0 uses OData-Version; for example
            // version 3 sends "DataServiceVersion: 3.0;".
            if (!Platform.isNullOrEmpty(versionString) && !versionString.equals("4.0")) {
                context.getItem("_httpheaders").put("DataServiceVersion", versionString + ";");
            } else {
                context.getItem("_httpheaders").put("OData-Version", versionString + ";");
            }
        }

        // Both are replaced on every call from the TITLE_KEY and CONTAINER_KEY settings.
        titleName = settings.get(TITLE_KEY);
        containerName = settings.get(CONTAINER_KEY);

        // grab the operation in case we're executing within a script...
        if (context.getScripts().size() > 0) {
            // With scripts running, the top of the script stack supplies the operation; otherwise
            // the _opname parameter is looked up in the state's handlers. If neither applies,
            // currentSet keeps its previous value.
            ScriptOperation op = (ScriptOperation) context.getScripts().peek();
            if (op != null) {
                currentSet = op.getInfo();
            }
        } else {
            String opName = settings.getValue("_opname", false);
            if (opName != null) {
                currentSet = (OperationHandler) (context.state.operationHandlers.get(opName));
            }
        }
    }

    @Override
    public void reportError(ScriptContext context, ExecException e) throws ExecException {
        // tolerate a trace object
        Trace trace = ContextHolder.currentTrace();
        // The status is replaced only when it is still below 400, so an error status set earlier
        // is kept.
        if (trace != null) {
            try {
                if (trace.getResponse().getStatusCode() < 400) {
                    int defaultStatusCode = (useServerErrorCode) ? STATUS_SERVER_ERROR : STATUS_BAD_REQUEST;
                    // error:statusCode overrides the default, which is 500 when useServerErrorCode
                    // is set and 400 otherwise.
                    int statusCode = Platform.parseInt(context.getParams().get("error:statusCode"), defaultStatusCode);

                    trace.getResponse().setStatusCode(statusCode);
                }
            } catch (Exception ex) {
            }
        }

        // Any failure while setting the status is swallowed above, so the error body is still
        // written.
        writeErrorBody(context, e);
    }

    @Override
    public abstract void processRequest(ScriptContext context) throws ExecException;
    @Override
    public abstract void writeEntity(ScriptContext context, ItemNode entity) throws ExecException;

    /**
     * Defaults to Atom XML; a subclass returning true switches the content type and the error body
     * to JSON.
     */
    protected boolean isJson()  {
        return false;
    }

    protected String getContentType(ScriptContext c) throws ExecException {
        return (isJson()) ? "application/json;charset=utf-8" : "application/atom+xml;charset=utf-8";
    }

    /**
     * gets the metadata namespace based on the odata version in use
     * @return the metadata namespace
     */
    protected String getMetadataNamespace()
    {
        // Example: version 3.0 gives the dataservices metadata namespace, and 3.5 or 4.0 gives the
        // oasis one.
        return (version <= 3.0) ? NS_DATASERVICES_METADATA : NS_METADATA;
    }

    /**
     * gets the data namespace based on the odata version in use
     * @return the data namespace
     */
    protected String getDataNamespace()
    {
        return (version <= 3.0) ? NS_DATASERVICES : NS_DATA;
    }

    /**
     * gets the scheme namespace based on the odata version in use
     * @return the scheme namespace
     */
    protected String getSchemeNamespace()
    {
        return (version <= 3.0) ? NS_DATASERVICES_SCHEME : NS_SCHEME;
    }

    /**
     * Version 3.0 and below use FunctionImport; later versions use ActionImport.
     */
    protected String getOperationImportTag()
    {
        return (version <= 3.0) ? "FunctionImport" : "ActionImport";
    }

    /**
     * gets the current date time format.
     * @return the date time format
     */
    protected String getDateFormat() {
        return dateFormat;
    }

    /**
     * flushes the current stream buffer to the http response output stream
     * @throws ExecException
     */
    protected void flushBuffer(ScriptContext c) throws ExecException {
        try {
            OutputStream stream = this.outputStream;
            byte[] data = Tokenizer.toBytes(this.buffer.toString());

            // The context output is used only when no stream was assigned to the field.
            if (stream == null && c.output != null)
                stream = c.output;

            // With neither stream present, nothing is written but the buffer is still cleared
            // below.
            if (stream != null) {
                if (data != null && data.length > 0) {
                    stream.write(data);
                }

                stream.flush();
            }

            // Clearing after the write stops the next flush from resending this text; if the write
            // throws, this line is skipped and the text stays.
            this.buffer.setLength(0);
        } catch (Exception ex) {
            // Any write or flush failure is rethrown as one ExecException carrying the formatted
            // cause.
            throw new ExecException("rsb:ds_response", "Unable to write an ATOM feed to the response stream." + "The write failed because of the following error." + ExceptionFormatter.format(ex));
        }
    }

    /**
     * writes an error message to the http response body
     * @param c the current Web Context
     * @param e the ExecException
     * @throws ExecException
     */
    protected void writeErrorBody(ScriptContext c, ExecException e) throws ExecException {
        try {
            // JSON errors go into the shared buffer as {"error": {"code": ..., "message": ...}}
            // for version 4; older versions nest the message as a lang/value pair.
            if (isJson()) {
                // writeStringProperty escapes them
                String errorCode = e.getCode();
                String errorMessage = e.getMessage();

                buffer.append("{\r\n");

                // Only a version exactly equal to 3.0 gets the "odata.error" key.
                if (version == 3.0) {
                    buffer.append("\"odata.error\": {\r\n");
                } else {
                    buffer.append("\"error\": {\r\n");
                }

                writeStringProperty("code", errorCode);
                appendSeparator();

                if (version >= 4.0) {
                    writeStringProperty("message", errorMessage);
                } else {
                    buffer.append("\"message\": {\r\n");
                    writeStringProperty("lang", "en-US"); appendSeparator();
                    writeStringProperty("value", errorMessage);
                    buffer.append("\r\n}");
                }

                buffer.append("\r\n}");
                buffer.append("\r\n}");
            } else {
                // With this session feature enabled, the XML error replaces the Atom content type
                // with application/xml.
                if (SessionState.isFeatureEnabled(0)) {
                    c.getItem("_httpheaders").put("Content-Type", "application/xml");
                }

                buffer.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n");

                // The error element uses the version-dependent metadata namespace, and xml:lang is
                // added only for 3.0 and below.
                buffer.append("<error xmlns=\"" + getMetadataNamespace() + "\">\r\n");
                buffer.append("<code>").append(StringUtil.escapeXml(e.getCode())).append("</code>\r\n");

                buffer.append("<message");
                if (version <= 3.0) {
                    buffer.append(" xml:lang=\"en-US\"");
                }
                buffer.append(">").append(StringUtil.escapeXml(e.getMessage())).append("</message>\r\n");

                buffer.append("</error>");
            }

            // Every exception from building or flushing is caught below, so reporting an error
            // never throws.
            flushBuffer(c);
        } catch (Exception ex) {
            // ignoreANY exceptions trying to report an error
        }
    }

    /**
     * SEPARATOR includes a trailing space, so properties read "a": 1, "b": 2.
     */
    protected void appendSeparatorTo(StringBuffer targetBuffer) {
        targetBuffer.append(SEPARATOR);
    }

    protected void appendSeparator() {
        appendSeparatorTo(buffer);
    }

    /**
     * Chains down to writeTypedProperty with the shared buffer as target.
     */
    protected void writeStringProperty(String name, String value) throws ExecException {
        writeProperty(name, "string", value);
    }

    protected void writeProperty(String name, String typeName, String value) throws ExecException {
        writeTypedProperty(name, typeName, value, buffer);
    }

    /**
     * Appends one JSON member, "name": value, choosing quoting and escaping by the normalized
     * type; nothing is written when name is null.
     */
    protected void writeTypedProperty(String name, String typeName, String value, StringBuffer targetBuffer) throws ExecException {

        // An empty type name is treated as string.
        if (StringUtil.isEmpty(typeName)) {
            typeName = "string";
        }
        String type = Platform.normalizeTypeName(typeName);
        if (name != null) {
            targetBuffer.append("\"").append(name).append("\": ");
            // Example: writeTypedProperty("n", "int", "") writes "n": null, while an empty
            // string-typed value stays "".
            if("".equals(value) && !type.equals("string")) {
                value = null;
            }
            if (value == null) {
                targetBuffer.append("null");
            } else if (type.equals("datetime") || type.equals("date")) {
                // Date types are rendered through formatValue with the negotiated version and
                // current date format, then quoted.
                targetBuffer.append("\"").append(formatValue(value, type, version, getDateFormat())).append("\"");
            } else if (type.equals("int") || type.equals("int16") ||  type.equals("int32") || type.equals("int64") || type.equals("integer") || type.equals("long") ) {
                // Integer values are appended as given, without quoting or checks.
                targetBuffer.append(value);
            } else if (type.equals("bool") || type.equals("boolean") ) {
                // Booleans are parsed with false as the fallback, so only values that parse as
                // true print true.
                targetBuffer.append(((Platform.parseBoolean(value, false) ? "true" : "false")));
            } else if (type.equals("decimal") || type.equals("double")) {
                // Decimals and doubles are escaped but left unquoted.
                TextEscaper.escapeTo(value, targetBuffer);
            } else if (type.equals("binary") || type.equals("base64binary") || type.equals("hexbinary") ) {
                // Binary values are quoted but not escaped.
                targetBuffer.append("\"").append(value).append("\"");
            } else {
                // Any other type is quoted and escaped.
                targetBuffer.append("\"");
                TextEscaper.escapeTo(value, targetBuffer);
                targetBuffer.append("\"");
            }
        }
    }

    /**
     * Resolves the version in three steps: the odata:defaultversion setting, then the first
     * non-empty header among OData-MaxVersion, MaxDataServiceVersion, OData-Version and
     * DataServiceVersion, in that order. Each parse keeps the previous value as its fallback.
     */
    public void negotiateVersion(ScriptContext c) throws ExecException {
        ItemNode requestItem = c.getItem("_httpheaders");
        if(!Platform.isNullOrEmpty(c.getParams().getValue("odata:defaultversion", true))) {
            version = parseVersion(c.getParams().getValue("odata:defaultversion", true), VERSION_4);
        }

        if (requestItem != null) {
            if (!Platform.isNullOrEmpty(requestItem.get("OData-MaxVersion"))) {
                this.version = parseVersion(requestItem.get("OData-MaxVersion"), this.version);
            } else if (!Platform.isNullOrEmpty(requestItem.get("MaxDataServiceVersion"))) {
                this.version = parseVersion(requestItem.get("MaxDataServiceVersion"), this.version);
            } else if (!Platform.isNullOrEmpty(requestItem.get("OData-Version"))) {
                this.version = parseVersion(requestItem.get("OData-Version"), this.version);
            } else if (!Platform.isNullOrEmpty(requestItem.get("DataServiceVersion"))) {
                this.version = parseVersion(requestItem.get("DataServiceVersion"), this.version);
            }
        }

        // versionString rounds down to a whole protocol level: 4.01 gives "4.0", 3.5 gives "3.0"
        // and 0.5 gives "1.0".
        if (this.version >= VERSION_4)
            this.versionString = "4.0";
        else if (this.version >= VERSION_3)
            this.versionString = "3.0";
        else if (this.version >= VERSION_2)
            this.versionString = "2.0";
        else
            this.versionString = "1.0";
    }

    /**
     * Returns true when any column of the set is named "*", and false for a null set.
     */
    public static boolean hasAllProperties(OperationHandler set) {
        if (set == null)
            return false;
        for (int i = 0; i < set.columns.size(); i++) {
            InfoColumn def = (InfoColumn)set.columns.get(i);

            if (def.name.equals("*")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Formats a date string for the given version: 2.0 and below gives "\/Date(milliseconds since
     * 1970)\/", 3.0 and above gives a formatted date, and versions between 2 and 3 return the
     * value unchanged.
     */
    public static String formatValue(String value, String typeName, double version, String dateFormat) {
        if (version <= VERSION_2) {
            long epochTicks = 0;
            try {
                DateTimeValue dateTime = DateTimeValue.parse(value);
                // A value at the Unix epoch has ticks equal to TICKS_EPOCH_OFFSET and yields
                // \/Date(0)\/, which is also the result when parsing fails.
                epochTicks = (dateTime.getTicks() - TICKS_EPOCH_OFFSET) / 10000;
            } catch (Exception ex) { }

            // The Java literal "\\/" produces a backslash before each slash in the output.
            return "\\/Date(" + epochTicks + ")\\/";
        } else if (version >= VERSION_3) {
            try {
                DateTimeValue dateTime = DateTimeValue.parse(value);

                // From 4.0 on, the normalized type "date" uses yyyy-MM-dd; other types use the
                // configured format. An unparseable value is returned as given.
                String format = (version >= VERSION_4 && typeName.equals("date"))? DATE_FORMAT : dateFormat;
                return dateTime.format(format);
            } catch (Exception ex) {
                return value;
            }
        }

        return value;
    }

    /**
     * Header forms with a trailing ";" map to fixed levels, and the three "NetFx" forms all map to
     * 3.0. Anything else goes to Platform.parseDouble with defaultValue passed as the fallback, so
     * "4.01" becomes 4.01.
     */
    private double parseVersion(String versionText, double defaultValue) throws ExecException {
        if ("1.0;NetFx".equals(versionText) || "2.0;NetFx".equals(versionText) || "3.0;NetFx".equals(versionText)) {
            return VERSION_3;
        } else if ("4.0;".equals(versionText)) {
            return VERSION_4;
        }
        else if ("3.0;".equals(versionText)) {
            return VERSION_3;
        }
        else if ("2.0;".equals(versionText)) {
            return VERSION_2;
        }
        else {
            return Platform.parseDouble(versionText, defaultValue, Platform.numberFormat);
        }
    }
}
