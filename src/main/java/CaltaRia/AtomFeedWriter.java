/*
 * Writes script results as OData Atom XML: either a feed of entries or, when entry mode is on, one
 * standalone entry. applyRequestHeaders must run first, because it fills the params, current
 * operation, base URL, select and expand tables, property map and key names that everything else
 * reads. Each row goes through writeEntity to writeEntry, which builds XML with buildEntryXml and
 * appends it to the shared buffer. processRequest ends the response with writeFeedFooter. The feed
 * header is written lazily by writeWithErrorHandling on the first row or at the end, and the
 * status code is set on the first flush.
 */
package CaltaRia;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class AtomFeedWriter extends ODataAtomWriter {
   private static final String ODATA_LINK_KEY = "odata:link";
   /**
    * Set once a row has been captured in entry mode; a second row then makes writeEntry throw.
    */
   private boolean foundEntry = false;
   protected ItemNode params = null;
   /**
    * In entry mode the entry XML waits here until writeFeedFooter emits it, so nothing is sent
    * before every row has been checked.
    */
   private String pendingEntry = "";
   protected String baseUrl = "";
   protected String title = "";
   /**
    * Set by a FormatAsEntry state line or by writeErrorBody; it suppresses the feed header and
    * feed closing tags.
    */
   protected boolean formatAsEntry = false;
   private String httpMethod = null;
   /**
    * Maps a lower-cased property name to the item as written in odata:select; a "*" key selects
    * every property.
    */
   protected Hashtable selectedProperties = new Hashtable();
   /**
    * Maps the text before the first colon of each odata:expand_select item to every full
    * "prefix:field" item with that prefix.
    */
   protected Hashtable expandedProperties = new Hashtable();
   /**
    * Reused for each entry and cleared at the start of buildEntryXml, so its contents hold only
    * until the next call.
    */
   private StringBuffer entryBuffer = new StringBuffer();
   private StringBuffer entryNamespaces = new StringBuffer();
   /**
    * Rebuilt per row by writeKeyPredicate, for example "(5)"; used in the entry id, edit link and
    * relationship links.
    */
   protected StringBuffer keyPredicate = new StringBuffer();
   /**
    * Comma-joined raw key values of the current row, written as the entry title.
    */
   String keyValues = "";
   /**
    * Maps a lower-cased column name to its label (or the name when there is no label) and its raw
    * data type.
    */
   protected Hashtable propertyMap = new Hashtable();
   private Vector<String> keyNames = new Vector();
   /**
    * Entries appended since the last flush; reset to zero after each flush.
    */
   protected int entriesWritten = 0;
   /**
    * Counts rows from 1; also serves as the key value when a row has no key column or the key
    * value is null.
    */
   protected int rowIndex = 0;
   /**
    * odata:top, or -1 when it is absent or not a number; a value of 0 suppresses every row.
    */
   protected int top = -1;
   /**
    * Guards the status code so it is applied only once, on the first flush or on the first error.
    */
   protected boolean headerWritten = false;
   /**
    * When true, properties are written under the item's own names instead of through propertyMap.
    */
   protected boolean useRawProperties = false;

   @Override
   public void processRequest(ScriptContext context) throws ExecException {
      // A feed header has not been written yet when no row arrived, so it is written here; the
      // empty feed still gets a header before the footer closes it.
      if (!this.enabled && !this.formatAsEntry) {
         this.writeWithErrorHandling(context, null);
      }

      this.writeFeedFooter(context);
   }

   @Override
   public void applyRequestHeaders(ScriptContext context) throws ExecException {
      super.applyRequestHeaders(context);
      if (StringUtil.containsLine("FormatAsEntry", context.state)) {
         this.formatAsEntry = true;
      }

      // Params are kept from the first call, so a later call reuses the same item.
      if (this.params == null) {
         this.params = context.getParams();
      }

      this.httpMethod = this.params.getValue("data:httpmethod");
      // The operation on top of the script stack takes priority; otherwise the handler is looked
      // up by the _opname parameter.
      if (context.getScripts().size() > 0) {
         ScriptOperation operation = (ScriptOperation)context.getScripts().peek();
         if (operation != null) {
            this.currentSet = operation.getInfo();
         }
      } else {
         String opName = this.params.findValue("_opname", false);
         if (opName != null) {
            this.currentSet = (OperationHandler)context.state.operationHandlers.get(opName);
         }
      }

      if (this.params != null && this.params.getValue("odata:title") != null) {
         this.title = this.params.getValue("odata:title");
         this.baseUrl = this.params.getValue("odata:link");
         if (this.baseUrl == null) {
            this.baseUrl = "";
         }

         // cut the link right after the ".rsc" script name
         int rscIndex = this.baseUrl.indexOf(".rsc");
         if (rscIndex > -1) {
            // For example, a link of "a/b.rsc/Orders" becomes "a/b.rsc/".
            this.baseUrl = this.baseUrl.substring(0, rscIndex + 4) + "/";
         }

         String segment = RestrictKeyword.findAtSegment(ContextHolder.getTrace());
         if (!Platform.isNullOrEmpty(segment)) {
            // A non-empty segment from the current trace is added as "@segment/", and it then
            // prefixes every id and link built later.
            this.baseUrl = this.baseUrl + "@" + segment + "/";
         }
      }

      // Only a standalone entry needs its own namespace declarations; in feed mode writeFeedHeader
      // declares them on the feed element instead.
      if (this.formatAsEntry && this.entryNamespaces != null) {
         this.entryNamespaces.append(" xmlns:d=\"").append(this.getDataNamespace()).append("\"");
         this.entryNamespaces.append(" xmlns=\"").append("http://www.w3.org/2005/Atom").append("\"");
         this.entryNamespaces.append(" xmlns:m=\"").append(this.getMetadataNamespace()).append("\"");
         this.entryNamespaces.append(" xmlns:info=\"").append("http://www.vendor.example/ns?Ops/v2/").append("\"");
         this.entryNamespaces.append(" xml:base=\"").append(StringUtil.escapeXml(this.baseUrl)).append("\"");
      }

      String option = this.params.findValue("odata:select", true);
      int i;
      String name;
      if (!StringUtil.isEmpty(option)) {
         String[] selected = Platform.splitList(option, true);

         for(i = 0; i < selected.length; ++i) {
            // propertyMap is filled further down this method, so this lookup finds a label only if
            // an earlier call has already filled it; otherwise the selected item itself becomes
            // the key, lower-cased.
            name = this.getMappedName(selected[i].toLowerCase());
            if (StringUtil.isEmpty(name)) {
               name = selected[i];
            }

            this.selectedProperties.put(name.toLowerCase(), selected[i]);
         }
      }

      option = this.params.findValue("odata:expand_select", true);
      if (!StringUtil.isEmpty(option)) {
         String[] expanded = Platform.splitList(option, true);

         for(i = 0; i < expanded.length; ++i) {
            // Items are expected in the form prefix:field; the prefix groups them by relationship
            // for buildEntryXml.
            name = expanded[i].substring(0, expanded[i].indexOf(58));
            if (!this.expandedProperties.containsKey(name)) {
               this.expandedProperties.put(name, new Vector());
            }

            ((Vector)this.expandedProperties.get(name)).add(expanded[i]);
         }
      }

      // Raw mode applies only when nothing is selected and the operation exposes all its
      // properties; either condition failing makes the code build propertyMap below.
      this.useRawProperties = this.selectedProperties.size() <= 0 && this.hasAllProperties(this.currentSet);
      String value;
      if (this.currentSet != null && !this.useRawProperties) {
         // Each column is keyed by its lower-cased name, and key columns keep their declared order
         // in keyNames.
         for(i = 0; i < this.currentSet.columns.size(); ++i) {
            InfoColumn column = (InfoColumn)this.currentSet.columns.get(i);
            name = column.name;
            value = column.label;
            if (Platform.isNullOrEmpty(value)) {
               value = name;
            }

            String dataType = column.dataType;
            this.propertyMap.put(name.toLowerCase(), new PropertyMapping(value, dataType));
            if (column.key) {
               this.keyNames.add(name);
            }
         }
      } else if (this.params.getValueCount("odata:key") > 0) {
         // Without column metadata, the key names come from the odata:key values, which are
         // indexed from 1.
         i = this.params.getValueCount("odata:key");

         for(int keyIndex = 1; keyIndex <= i; ++keyIndex) {
            this.keyNames.add(this.params.getValueAt("odata:key", keyIndex));
         }
      }

      // strip any "prefix:" from the key names
      for(i = 0; i < this.keyNames.size(); ++i) {
         value = this.keyNames.get(i);
         if (value != null && value.indexOf(58) > -1) {
            this.keyNames.setElementAt(value.substring(value.indexOf(58) + 1), i);
         }
      }

      // odata:top is read here but only consulted by writeEntity, where a value of 0 stops all
      // rows.
      this.top = Platform.toInt(this.params.getValue("odata:top"), -1);
   }

   @Override
   public void writeEntity(ScriptContext context, ItemNode item) throws ExecException {
      // On the first row the header is written before any entry, and enabled then keeps it from
      // being written again.
      if (!this.enabled && !this.formatAsEntry) {
         this.writeWithErrorHandling(context, item);
      }

      boolean writeRow = true;
      // Only a top of 0 is enforced here; a positive top does not limit the number of rows
      // written.
      if (this.top == 0) {
         writeRow = false;
      }

      if (writeRow) {
         this.writeEntry(context, item);
      }

   }

   protected void writeKeyPredicate(ItemNode item) throws ExecException {
      // Counting the non-null key names first decides the format: names are written as
      // "name=value" only when there is more than one key.
      this.keyPredicate.setLength(0);
      this.keyPredicate.append("(");
      this.keyValues = "";
      int keyCount = 0;

      int i;
      String keyName;
      for(i = 0; i < this.keyNames.size(); ++i) {
         if (this.keyNames.get(i) != null) {
            ++keyCount;
         }
      }

      if (keyCount > 0) {
         for(i = 0; i < this.keyNames.size(); ++i) {
            keyName = this.keyNames.get(i);
            if (keyName != null) {
               String value = item.getValue(keyName);
               // A missing key value falls back to the row number, so every entry still gets a
               // predicate.
               if (value == null) {
                  value = "" + this.rowIndex;
               }

               if (!StringUtil.isEmpty(this.keyValues)) {
                  this.keyValues = this.keyValues + ",";
                  this.keyPredicate.append(",");
               }

               this.keyValues = this.keyValues + value;
               String type = this.getMappedType(keyName.toLowerCase());
               if (keyCount > 1) {
                  this.keyPredicate.append(keyName).append("=");
               }

               // Keys whose mapped type is neither empty nor "string" are written bare; all others
               // are quoted and XML-escaped. For example, keys Id (int, 7) and Region (string, N)
               // give "(Id=7,Region='N')" with keyValues "7,N".
               if (!StringUtil.isEmpty(type) && !type.toLowerCase().equals("string")) {
                  this.keyPredicate.append(value);
               } else {
                  this.keyPredicate.append("'" + StringUtil.escapeXml(value) + "'");
               }
            }
         }
      } else {
         // without key columns the row number serves as key
         this.keyValues = "" + this.rowIndex;
         // For example, the third row gives "(3)" and the title "3".
         this.keyPredicate.append(this.keyValues);
      }

      this.keyPredicate.append(")");
   }

   protected String getEdmType(String name) {
      return this.mapEdmType(name, null);
   }

   /**
    * When type is null the mapped column type is used; an unmapped name gives "", which falls
    * through to the string type. Matching ignores case, so "Integer" maps to EDM_INT32 below
    * version 4.0 and to INT32_TYPE from 4.0 on.
    */
   protected String mapEdmType(String name, String type) {
      if (type == null) {
         type = this.getMappedType(name);
      }

      if (type != null && !type.toLowerCase().equals("string")) {
         String lowerType = type.toLowerCase();
         // From version 4.0 on, "date" gets its own type; below 4.0 it is treated the same as
         // "datetime".
         if (this.version >= 4.0D && lowerType.equals("date")) {
            return DATE_TYPE;
         } else if (!lowerType.equals("datetime") && !lowerType.equals("date")) {
            if (!lowerType.equals("int") && !lowerType.equals("integer")) {
               if (!lowerType.equals("bool") && !lowerType.equals("boolean")) {
                  if (lowerType.equals("double")) {
                     return this.version < 4.0D ? EDM_DOUBLE : DOUBLE_TYPE;
                  } else if (lowerType.equals("decimal")) {
                     return this.version < 4.0D ? EDM_DECIMAL : DECIMAL_TYPE;
                  } else if (!lowerType.equals("binary") && !lowerType.equals("base64binary") && !lowerType.equals("hexbinary")) {
                     return lowerType.equals("guid") ? (this.version < 4.0D ? EDM_GUID : GUID_TYPE) : (this.version < 4.0D ? EDM_STRING : STRING_TYPE);
                  } else {
                     return this.version < 4.0D ? EDM_BINARY : BINARY_TYPE;
                  }
               } else {
                  return this.version < 4.0D ? EDM_BOOLEAN : BOOLEAN_TYPE;
               }
            } else {
               return this.version < 4.0D ? EDM_INT32 : INT32_TYPE;
            }
         } else {
            return this.version < 4.0D ? EDM_DATETIME : DATETIME_OFFSET_TYPE;
         }
      } else {
         return this.version < 4.0D ? EDM_STRING : STRING_TYPE;
      }
   }

   @Override
   protected void flushBuffer(ScriptContext context) throws ExecException {
      // The status is set before the first flush. For update methods it depends on whether the
      // buffer holds content, so it must be decided while that content is still buffered.
      if (!this.headerWritten) {
         this.applyResponseStatus(context);
         this.headerWritten = true;
      }

      super.flushBuffer(context);
   }

   protected void applyResponseStatus(ScriptContext context) throws ExecException {
      this.setStatusCode(context, false);
   }

   protected void setStatusCode(ScriptContext context, boolean error) throws ExecException {
      // Nothing is set unless feature 0 is enabled.
      if (SessionState.isFeatureEnabled(0)) {
         if (error) {
            Trace trace = ContextHolder.getTrace();
            // An error yields 400 only when no trace exists or the traced response does not
            // already carry a status of 400 or more.
            if (trace == null || trace.getResponse().getStatusCode() < 400) {
               context.getItem("_response").setValue("statuscode", "400");
            }
         } else if (!Platform.equalsIgnoreCase(this.httpMethod, "put") && !Platform.equalsIgnoreCase(this.httpMethod, "patch") && !Platform.equalsIgnoreCase(this.httpMethod, "merge")) {
            if (Platform.equalsIgnoreCase(this.httpMethod, "delete") && context.getItem("_httpheaders") != null) {
               context.getItem("_response").setValue("statuscode", "204");
            }
         } else if (context.getItem("_httpheaders") != null && this.version == 4.0D) {
            if (this.buffer != null && this.buffer.length() > 0) {
               context.getItem("_response").setValue("statuscode", "200");
            } else {
               context.getItem("_response").setValue("statuscode", "204");
            }
         }
      }

   }

   @Override
   protected void writeErrorBody(ScriptContext context, ExecException error) throws ExecException {
      // A failure while setting the status is swallowed so that the error body is still written.
      try {
         if (!this.headerWritten) {
            this.setStatusCode(context, true);
            this.headerWritten = true;
         }
      } catch (Exception ignored) {
      }

      super.writeErrorBody(context, error);
      // After an error, entry mode stops processRequest from writing a feed header, and
      // writeFeedFooter writes nothing unless an entry was found.
      this.formatAsEntry = true;
   }

   protected void writeFeedHeader(ScriptContext context, ItemNode item) throws ExecException {
      this.buffer.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
      this.buffer.append("<feed xmlns=\"http://www.w3.org/2005/Atom\" ");
      this.buffer.append("xml:base=\"" + StringUtil.escapeXml(this.baseUrl) + "\" ");
      this.buffer.append("xmlns:m=\"" + this.getMetadataNamespace() + "\" ");
      this.buffer.append("xmlns:info=\"http://www.vendor.example/ns?Ops/v2/\" ");
      this.buffer.append("xmlns:d=\"").append(this.getDataNamespace()).append("\"");
      this.buffer.append(">\n");
      this.buffer.append(INDENT + "<title type=\"text\">");
      this.buffer.append(StringUtil.escapeXml(this.title));
      this.buffer.append("</title>\n");
      this.buffer.append(INDENT + "<id>" + StringUtil.escapeXml(this.baseUrl) + StringUtil.escapeXml(this.title) + "/</id>\n");
      this.buffer.append(INDENT + "<updated>");
      // atom:updated overrides the generated current timestamp; the same rule applies to the
      // inline feeds and entries.
      if (this.params.findValue("atom:updated", true) == null) {
         this.buffer.append(StringUtil.currentIsoTimestamp());
      } else {
         this.buffer.append(this.params.findValue("atom:updated", true));
      }

      this.buffer.append("</updated>\n");
      // The operation's info XML is included unless odata:atomdisablersbinfo is true, or when
      // there is no current operation.
      if (!Platform.toFlag(this.params.findValue("odata:atomdisablersbinfo", true), false) && this.currentSet != null) {
         this.buffer.append(INDENT).append(this.currentSet.getInfoXml()).append("\n");
      }

      this.buffer.append(INDENT + "<link rel=\"self\" title=\"" + StringUtil.escapeXml(this.title) + "\" href=\"" + StringUtil.escapeXml(this.title) + "\" />\n");
      String countElement = "";
      String returnCount = this.params.findValue("odata:return_count", true);
      // Below version 4.0 a count needs inlinecount=allpages; from 4.0 on, odata:count being true
      // or a non-empty return_count is enough. A missing return_count is written as 0.
      if (this.version < 4.0D) {
         if (Platform.equalsIgnoreCase(this.params.findValue("odata:inlinecount", true), "allpages")) {
            countElement = "<m:count>" + (returnCount == null ? "0" : returnCount) + "</m:count>";
         }
      } else if (Platform.toBoolean(this.params.findValue("odata:count", true), false) || !Platform.isNullOrEmpty(this.params.findValue("odata:return_count", false))) {
         countElement = "<m:count>" + (returnCount == null ? "0" : returnCount) + "</m:count>";
      }

      if (!Platform.isNullOrEmpty(countElement)) {
         this.buffer.append(INDENT + countElement);
      }

   }

   protected void writeEntry(ScriptContext context, ItemNode item) throws ExecException {
      // The counter is increased before building, so the first row is numbered 1 when
      // writeKeyPredicate needs a fallback key.
      ++this.rowIndex;
      if (this.formatAsEntry) {
         if (this.foundEntry) {
            // Marks the failure as a server error before the error for a second matching row is
            // raised.
            this.useServerErrorCode = true;
            throw new ExecException("rsb:dataservices", "Multiple entries found for key-based query.");
         }

         this.pendingEntry = "<?xml version=\"1.0\" encoding=\"utf-8\" standalone=\"yes\"?>";
         this.pendingEntry += this.buildEntryXml(context, item);
         this.foundEntry = true;
      } else {
         this.buffer.append(this.buildEntryXml(context, item));
         ++this.entriesWritten;
         // flush every 150 entries
         if (this.entriesWritten > 150) {
            // The counter is reset after each flush, so output is sent each time the buffer has
            // gained 151 entries.
            this.flushBuffer(context);
            this.entriesWritten = 0;
         }
      }

   }

   protected void writeFeedFooter(ScriptContext context) throws ExecException {
      // Feed mode adds the optional next link, closes the feed and flushes. Entry mode flushes
      // only when an entry was captured, so a query with no matching row writes nothing here.
      if (!this.formatAsEntry) {
         String nextLink = this.buildNextLink(context);
         if (nextLink != null) {
            this.buffer.append("<link rel=\"next\" href=\"").append(nextLink.replaceAll("&", "&amp;")).append("\" />\n");
         }

         this.buffer.append("</feed>\n");
         this.flushBuffer(context);
      } else if (this.foundEntry) {
         this.buffer.append(this.pendingEntry);
         this.flushBuffer(context);
      }

   }

   protected String buildNextLink(ScriptContext context) throws ExecException {
      // With paging tokens, a next link exists only when a skip token was returned; the other
      // branch computes a $skip offset instead.
      if (Platform.toBoolean(context.getParams().findValue("prov:usepagingtoken", true), false)) {
         String skipToken = context.getParams().findValue("prov:skiptoken", true);
         if (Platform.isNullOrEmpty(skipToken)) {
            return null;
         } else {
            return this.buildNextUrl("$skiptoken", skipToken);
         }
      } else {
         int pageSize = Platform.toInt(context.getParams().findValue("odata:serverpagingsize", true), 0);
         if (pageSize > 0) {
            int skip = Platform.toInt(context.getParams().findValue("odata:skip", true), 0);
            int count = Platform.toInt(context.getParams().findValue("prov:count", true), 0);
            // A full page suggests more rows. For example, page size 100, skip 200 and count 100
            // give $skip=300, while a count below 100 gives no link.
            if (count >= pageSize) {
               return this.buildNextUrl("$skip", skip + count + "");
            }
         }

         return null;
      }
   }

   protected PropertyMapping getMapping(String key) {
      // Unmapped or empty keys yield empty strings rather than null, so callers can call
      // toLowerCase on the result directly.
      return !StringUtil.isEmpty(key) && this.propertyMap.containsKey(key) ? (PropertyMapping)this.propertyMap.get(key) : new PropertyMapping("", "");
   }

   protected String getMappedName(String key) {
      return !StringUtil.isEmpty(key) && this.propertyMap.containsKey(key) ? ((PropertyMapping)this.propertyMap.get(key)).mappedName : "";
   }

   protected String getMappedType(String key) {
      return !StringUtil.isEmpty(key) && this.propertyMap.containsKey(key) ? ((PropertyMapping)this.propertyMap.get(key)).edmType : "";
   }

   private void writeWithErrorHandling(ScriptContext context, ItemNode item) throws ExecException {
      // enabled is set first so that the header is written only once; a failure in the header is
      // reported rather than thrown.
      this.enabled = true;

      try {
         this.writeFeedHeader(context, item);
      } catch (ExecException error) {
         this.reportError(context, error);
      }

   }

   // replaces an existing query parameter of the same name in the feed link
   private String buildNextUrl(String name, String value) {
      // Drops an existing occurrence of the parameter, from the character before it up to the next
      // "&;", then adds "?" or "&;" depending on whether a "?" is still present.
      StringBuilder url = new StringBuilder();
      String base = StringUtil.escapeXml(this.baseUrl) + StringUtil.escapeXml(this.title);
      int start = base.indexOf(name);
      if (start > 0) {
         int end = base.indexOf("&;", start + 1);
         url.append(base.substring(0, start - 1));
         if (end > start) {
            url.append(base.substring(end));
         }
      } else {
         url.append(base);
      }

      if (url.toString().indexOf(63) > -1) {
         url.append("&;");
      } else {
         url.append("?");
      }

      url.append(name).append("=").append(value);
      return url.toString();
   }

   private String buildEntryXml(ScriptContext context, ItemNode item) throws ExecException {
      // The key predicate is computed first because the id, the edit link and every relationship
      // link embed it.
      this.entryBuffer.setLength(0);
      this.writeKeyPredicate(item);
      if (this.formatAsEntry) {
         this.entryBuffer.append(INDENT + "<entry");
         this.entryBuffer.append(this.entryNamespaces.toString());
         this.entryBuffer.append(">\n");
      } else {
         this.entryBuffer.append(INDENT + "<entry>\n");
      }

      // The title carries the raw key values, and the id joins the base URL, the title and the
      // predicate.
      this.entryBuffer.append(INDENT2 + "<title>").append(Platform.formatTitle(this.keyValues)).append("</title>\n");
      this.entryBuffer.append(INDENT2 + "<id>").append(StringUtil.escapeXml(this.baseUrl) + StringUtil.escapeXml(this.title) + this.keyPredicate.toString()).append("</id>\n");
      if (this.containerName != null && this.containerName.length() > 0) {
         this.entryBuffer.append(INDENT2 + "<category term=\"" + this.containerName + "." + StringUtil.escapeXml(this.title) + "\" scheme=\"").append(this.getSchemeNamespace()).append("\"/>\n");
      }

      // The edit link is written only when at least one key name has a non-empty value in this
      // row.
      boolean hasKey = false;

      int index;
      for(index = 0; index < this.keyNames.size() && !hasKey; ++index) {
         hasKey = !StringUtil.isEmpty(this.keyNames.get(index)) && !StringUtil.isEmpty(item.getValue(this.keyNames.get(index)));
      }

      if (hasKey) {
         this.entryBuffer.append(INDENT2 + "<link rel=\"edit\" title=\"").append(StringUtil.escapeXml(this.title)).append("\" href=\"").append(StringUtil.escapeXml(this.title)).append(this.keyPredicate.toString()).append("\"/>\n");
      }

      ItemNode requestParams = context.getParams();

      // Relationship names, tables and types are parallel values on the item, indexed from 1.
      for(index = 1; index <= item.getValueCount("relationship:name"); ++index) {
         String relName = item.getValueAt("relationship:name", index);
         String relKey = Platform.normalizeName(relName);
         String relTable = item.getValueAt("relationship:table", index);
         String relType = item.getValueAt("relationship:type", index);
         this.entryBuffer.append(INDENT2 + "<link rel=\"http://schemas.microsoft.com/ado/2007/08/dataservices/related/").append(relName).append("\" type=\"application/atom+xml;type=feed\" ");
         this.entryBuffer.append("title=\"").append(relName).append("\" href=\"").append(StringUtil.escapeXml(this.title)).append(this.keyPredicate.toString()).append("/").append(relName).append("\">\n");
         // A null list means odata:expand_select named no fields for this relationship, so all of
         // its fields are written.
         Vector expandFields = (Vector)this.expandedProperties.get(relKey);
         StringBuffer feedHeader = new StringBuffer();
         StringBuffer feedEntries = new StringBuffer();
         Boolean empty = true;
         feedHeader.append(INDENT3).append("<inline>\n");
         feedHeader.append(INDENT4).append("<feed>\n");
         feedHeader.append(INDENT5).append("<id>").append(StringUtil.escapeXml(this.baseUrl) + StringUtil.escapeXml(this.title) + this.keyPredicate.toString()).append("/" + relName).append("</id>\n");
         feedHeader.append(INDENT5).append("<title>").append(relName).append("</title>\n");
         feedHeader.append(INDENT5).append("<updated>");
         if (this.params.findValue("atom:updated", true) == null) {
            feedHeader.append(StringUtil.currentIsoTimestamp());
         } else {
            feedHeader.append(this.params.findValue("atom:updated", true));
         }

         feedHeader.append("</updated>\n");
         feedHeader.append(INDENT5).append("<link rel=\"self\" ");
         feedHeader.append("title=\"").append(relName).append("\" href=\"").append(StringUtil.escapeXml(this.title)).append(this.keyPredicate.toString()).append("/").append(relTable).append("\"/>\n");
         // The inline fields are the request parameters named "<relationship>:*"; without any, the
         // inline feed stays empty.
         Vector fieldNames = requestParams.getNames(relKey + ":*");
         int entryCount;
         if (fieldNames.size() > 0) {
            // The row count comes from "<relationship>_count" on the item; a multiplicity of 1
            // always forces exactly one row.
            entryCount = Platform.toInt(item.getValue(relKey + "_count"), 0);
            if (Platform.toMultiplicity(relType) == 1) {
               entryCount = 1;
            }

            for(int row = 0; row < entryCount; ++row) {
               // Per-row keys are indexed from 1; a key whose type is "string" is quoted, and an
               // empty key leaves the id and links without a predicate.
               String entryKey = item.getValueAt(relKey + "_key", row + 1);
               String keySuffix = "";
               if (!Platform.isNullOrEmpty(entryKey)) {
                  String quotedKey = StringUtil.escapeXml(entryKey);
                  if (Platform.sameName(item.getValueAt(relKey + "_key_type", row + 1), "string")) {
                     quotedKey = "'" + quotedKey + "'";
                  }

                  keySuffix = "(" + quotedKey + ")";
               }

               feedEntries.append(INDENT5).append("<entry>\n");
               feedEntries.append(INDENT5 + INDENT).append("<id>").append(StringUtil.escapeXml(this.baseUrl) + StringUtil.escapeXml(relName) + keySuffix).append("</id>\n");
               feedEntries.append(INDENT5 + INDENT).append("<title type=\"text\">").append(Platform.isNullOrEmpty(entryKey) ? entryKey : StringUtil.escapeXml(entryKey)).append("</title>\n");
               feedEntries.append(INDENT5 + INDENT).append("<updated>");
               if (this.params.findValue("atom:updated", true) == null) {
                  feedEntries.append(StringUtil.currentIsoTimestamp());
               } else {
                  feedEntries.append(this.params.findValue("atom:updated", true));
               }

               feedEntries.append("</updated>\n");
               feedEntries.append(INDENT5 + INDENT).append("<link rel=\"edit\" title=\"").append(relName).append("\" href=\"").append(relTable + keySuffix).append("\"/>\n");
               feedEntries.append(INDENT5 + INDENT + "<link rel=\"http://schemas.microsoft.com/ado/2007/08/dataservices/related/").append(StringUtil.escapeXml(this.title)).append("\" type=\"application/atom+xml;type=entry\" ");
               feedEntries.append("title=\"").append(StringUtil.escapeXml(this.title)).append("\" href=\"").append(relTable + keySuffix).append("/").append(StringUtil.escapeXml(this.title)).append("\"/>\n");

               for(int otherIndex = 1; otherIndex <= item.getValueCount("relationship:name"); ++otherIndex) {
                  String otherName = item.getValueAt("relationship:name", otherIndex);
                  String otherTable = item.getValueAt("relationship:table", otherIndex);
                  // Every other relationship of the item gets a link from this inline entry.
                  if (!Platform.sameName(otherName, relKey)) {
                     feedEntries.append(INDENT5 + INDENT + "<link rel=\"http://schemas.microsoft.com/ado/2007/08/dataservices/related/").append(otherTable).append("\" type=\"application/atom+xml;type=entry\" ");
                     feedEntries.append("title=\"").append(StringUtil.escapeXml(this.title)).append("\" href=\"").append(relTable + keySuffix).append("/").append(otherTable).append("\"/>\n");
                  }
               }

               if (this.containerName != null && this.containerName.length() > 0) {
                  feedEntries.append(INDENT5 + INDENT).append("<category term=\"" + this.containerName + "." + relName + "\" scheme=\"").append(this.getSchemeNamespace()).append("\"/>\n");
               }

               feedEntries.append(INDENT5 + INDENT).append("<content type=\"application/xml\">\n");
               feedEntries.append(INDENT5 + INDENT2).append("<m:properties>\n");

               for(int fieldIndex = 0; fieldIndex < fieldNames.size(); ++fieldIndex) {
                  String fieldName = fieldNames.get(fieldIndex).toString();
                  if (null == expandFields || expandFields.contains(fieldName)) {
                     if (fieldName.startsWith(relKey + ":")) {
                        String elementName = requestParams.getValue(fieldName);
                        // Field values are read as "<field>_<row>" with a row index starting at 0,
                        // unlike the key lookups above, which start at 1.
                        String fieldValue = item.getValue(fieldName + "_" + row);
                        String propertyName = fieldName.substring(relKey.length() + 1);
                        // The type comes from the request parameter
                        // "<relationship>_<property>_type"; when it is absent, the outer property
                        // map is used.
                        String edmType = this.mapEdmType(propertyName, requestParams.getValue(relKey + "_" + propertyName + "_type"));
                        feedEntries.append(INDENT5 + INDENT3).append("<d:").append(elementName);
                        if (!StringUtil.isEmpty(edmType)) {
                           // empty non-string values are written as null
                           if ("".equals(fieldValue) && !edmType.equals(this.version < 4.0D ? EDM_STRING : STRING_TYPE)) {
                              fieldValue = null;
                           }

                           feedEntries.append(" m:type=\"").append(edmType).append("\"");
                           if (fieldValue == null) {
                              feedEntries.append(" m:null=\"true\"");
                           } else {
                              fieldValue = formatValueWithPattern(fieldValue, edmType, this.version, this.getDateFormat());
                           }
                        }

                        if (fieldValue == null) {
                           feedEntries.append("/>\n");
                        } else {
                           // Tracks whether any inline row produced a non-null value; rows made
                           // only of null fields leave it true.
                           if (empty) {
                              empty = false;
                           }

                           feedEntries.append(">").append(StringUtil.escapeXml(fieldValue)).append("</d:").append(elementName).append(">\n");
                        }
                     }
                  }
               }

               feedEntries.append(INDENT5 + INDENT2).append("</m:properties>\n");
               feedEntries.append(INDENT5 + INDENT).append("</content>\n");
               feedEntries.append(INDENT5).append("</entry>\n");
            }
         }

         feedEntries.append(INDENT4).append("</feed>\n");
         feedEntries.append(INDENT3).append("</inline>\n");
         // When no row had a value, the built entries are dropped: a single-valued relationship
         // gets an empty inline, and a collection gets a feed with only its header.
         if (empty) {
            if (Platform.toMultiplicity(relType) == 1) {
               this.entryBuffer.append(INDENT3).append("<inline/>\n");
            } else {
               this.entryBuffer.append(feedHeader).append("</feed>\n");
               this.entryBuffer.append(INDENT3).append("</inline>\n");
            }
         } else {
            this.entryBuffer.append(feedHeader).append(feedEntries);
         }

         this.entryBuffer.append(INDENT2).append("</link>\n");
      }

      this.entryBuffer.append(INDENT2).append("<content type=\"application/xml\">\n");
      this.entryBuffer.append(INDENT3).append("<m:properties>\n");
      Enumeration keys;
      if (this.useRawProperties) {
         // In raw mode every name on the item is written; otherwise the Hashtable order of
         // propertyMap decides the property order.
         keys = item.getNames(null).elements();
      } else {
         keys = this.propertyMap.keys();
      }

      while(keys.hasMoreElements()) {
         String key = (String)keys.nextElement();
         if (this.selectedProperties.size() > 0) {
            String mappedName = this.getMappedName(key).toLowerCase();
            // A "*" in the select list writes every property; otherwise a key is written only when
            // its mapped name is selected.
            if (this.selectedProperties.containsKey("*")) {
               this.writeProperty(item, key);
            } else {
               if (!this.selectedProperties.containsKey(mappedName)) {
                  continue;
               }

               this.writeProperty(item, key);
            }
         } else {
            this.writeProperty(item, key);
         }

         this.entryBuffer.append("\n");
      }

      this.entryBuffer.append(INDENT3).append("</m:properties>\n");
      this.entryBuffer.append(INDENT2).append("</content>\n");
      this.entryBuffer.append(INDENT).append("</entry>\n");
      return this.entryBuffer.toString();
   }

   private void writeProperty(ItemNode item, String key) throws ExecException {
      // When the value is not found under the column name, the mapped name is tried next.
      String value = item.getValue(key);
      if (value == null) {
         value = item.getValue(this.getMappedName(key));
      }

      // The type is looked up under the original key, before the key is replaced by its mapped
      // name for the element.
      String edmType = this.getEdmType(key);
      if (!this.useRawProperties) {
         key = this.getMappedName(key);
      }

      this.entryBuffer.append(INDENT4).append("<d:").append(key);
      if (!StringUtil.isEmpty(edmType)) {
         // For example, an empty Edm.Int32 value is written as a self-closed element with
         // m:null="true", while an empty string property stays an empty element.
         if ("".equals(value) && !edmType.equals(this.version < 4.0D ? EDM_STRING : STRING_TYPE)) {
            value = null;
         }

         this.entryBuffer.append(" m:type=\"").append(edmType).append("\"");
         if (value == null) {
            this.entryBuffer.append(" m:null=\"true\"");
         } else {
            value = formatValueWithPattern(value, edmType, this.version, this.getDateFormat());
         }
      }

      if (value == null) {
         this.entryBuffer.append("/>");
      } else {
         this.entryBuffer.append(">").append(StringUtil.escapeXml(value)).append("</d:").append(key).append(">");
      }

   }

   public static String formatValue(String value, String type, double odataVersion) throws ExecException {
      // Uses the default pattern, which the date-time value formatter interprets.
      return formatValueWithPattern(value, type, odataVersion, "yyyy-MM-dd'T'HH:mm:ss.ffffzzz");
   }

   public static String formatValueWithPattern(String value, String type, double odataVersion, String pattern) throws ExecException {
      // Date and date-time values are parsed and reformatted, with the date type always using
      // yyyy-MM-dd. Booleans become "true" or "false", and a value that toBoolean does not read as
      // true becomes "false". Any other type passes through unchanged.
      if (!type.equals(odataVersion < 4.0D ? EDM_DATETIME : DATETIME_OFFSET_TYPE) && !type.equals(DATE_TYPE)) {
         if (type.equals(odataVersion < 4.0D ? EDM_BOOLEAN : BOOLEAN_TYPE)) {
            value = Platform.toBoolean(value, false) ? "true" : "false";
         }
      } else {
         DateTimeValue dateTime = DateTimeValue.parse(value);
         value = dateTime.format(type.equals(DATE_TYPE) ? "yyyy-MM-dd" : pattern);
      }

      return value;
   }

   /**
    * edmType holds the column's raw data type, such as "int", and mapEdmType turns it into an EDM
    * type name.
    */
   protected class PropertyMapping {
      public String mappedName;
      public String edmType;

      public PropertyMapping(String mappedName, String edmType) {
         this.mappedName = mappedName;
         this.edmType = edmType;
      }
   }
}
