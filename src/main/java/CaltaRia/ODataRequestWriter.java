/*
 * Copies request details into the request node in a fixed order: an optional wsdl marker, path and
 * query, then, when a current trace with a request exists, the posted body and full link, and last
 * every parameter starting with '$' or '@'. Only Atom or JSON bodies are stored. The Atom check
 * comes first, so a content type containing both strings is treated as Atom.
 */
package CaltaRia;

import java.io.IOException;

/**
 * Copies the path, query, posted data and $/@ parameters of an OData request into the request node.
 */
class ODataRequestWriter
{
    private static String ATOM_CONTENT_TYPE;
    private static String JSON_CONTENT_TYPE;
    
    /**
     * Always returns null; the results are written into the request node of requestInfo.
     */
    public ItemNode fillRequestInfo(final RequestInfo requestInfo, final ProcessUse context, final boolean isWsdl) throws ExecException {
        final String path = context.getPath();
        final String query = context.getQuery();
        final ItemNode req = requestInfo.getRequestNode();
        // Clearing @wsdl on the _input node and blanking the output format happen only when isWsdl
        // is true and the attribute is present.
        if (isWsdl && requestInfo.getInput().getAttribute("@wsdl") != null) {
            requestInfo.getNode("_input").setAttribute("@wsdl", (String) null);
            req.setValue("odata:wsdl", "true");
            requestInfo.output.format = "";
        }
        req.setValue("odata:path", path);
        req.setValue("odata:query", query);
        final Trace trace = ContextHolder.getCurrent();
        if (trace != null && trace.getRequest() != null) {
            final String contentType = trace.getRequest().getHeader("Content-Type");
            try {
                if (contentType != null) {
                    // An Atom body goes under both odata:postdata and atom:postdata, a JSON body
                    // only under json:postdata; an empty body stores nothing.
                    if (contentType.contains(ODataRequestWriter.ATOM_CONTENT_TYPE)) {
                        final String data = trace.getRequest().readBody();
                        if (!StringUtil.isEmpty(data)) {
                            req.setData("odata:postdata", data);
                            req.setData("atom:postdata", data);
                        }
                    }
                    else if (contentType.contains(ODataRequestWriter.JSON_CONTENT_TYPE)) {
                        final String data = trace.getRequest().readBody();
                        if (!StringUtil.isEmpty(data)) {
                            req.setData("json:postdata", data);
                        }
                    }
                }
                String scheme = "http";
                // Example: HTTPS set to "ON" gives https; any other value gives http.
                if (trace.getRequest().getServerVariable("HTTPS").toLowerCase().equals("on")) {
                    scheme = "https";
                }
                String link = scheme + "://" + trace.getRequest().getServerVariable("HTTP_HOST") + trace.getRequest().getRequestPath();
                final String queryString = trace.getRequest().getQueryString();
                if (!StringUtil.isEmpty(queryString)) {
                    link = link + "?" + queryString;
                }
                req.setData("odata:link", link);
            }
            catch (IOException ex) {}
        }
        final String[] names = context.getParameterNames();
        for (int i = 0; i < names.length; ++i) {
            final String name = names[i];
            if (!StringUtil.isEmpty(name)) {
                // Example: $filter becomes odata:filter and @p becomes odata:p; names starting
                // with any other character are skipped.
                if (name.charAt(0) == '$' || name.charAt(0) == '@') {
                    final String[] vals = context.getParameterValues(name);
                    final String valueName = "odata:" + name.substring(1);
                    // A parameter with no values still gets an empty entry.
                    if (vals.length == 0) {
                        req.addValue(valueName, "");
                    }
                    else {
                        // repeated values after the first go under the name with a trailing '#'
                        for (int j = 0; j < vals.length; ++j) {
                            // Example: $expand=a&$expand=b stores odata:expand = a and
                            // odata:expand# = b.
                            if (j == 0) {
                                req.addValue(valueName, vals[j]);
                            }
                            else {
                                req.addValue(valueName + "#", vals[j]);
                            }
                        }
                    }
                }
            }
        }
        return null;
    }
    
    static {
        // Matched with contains, so a header such as "application/json; charset=utf-8" still
        // counts as JSON.
        ODataRequestWriter.ATOM_CONTENT_TYPE = "application/atom+xml";
        ODataRequestWriter.JSON_CONTENT_TYPE = "application/json";
    }
}
