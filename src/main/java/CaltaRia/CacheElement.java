package CaltaRia;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

/**
 * CacheElement.java
 * Implements the cache keyword (cache, rsb:cache, api:cache or arc:cache), which caches the
 * results of a script either in a file or under a key.
 * <ul> <li> A cached file is used while it is newer than the script source and either younger
 * than the 'duration' (in minutes) or newer than all files of the 'dependency' list. </li>
 * <li> Otherwise the output is written to the cache file while it is generated. </li> </ul>
 */
public class CacheElement implements Executable
{
    private String keywordName = null;
                                   // the keyword
    private CacheFileWriter cacheWriter = null;// the file to write

    private String priority = "default";

    private CacheAttribute fileAttribute = null; // file
    private CacheAttribute dependencyAttribute = null; // comma separated list

    private String cacheFilePath = null; // the full path to the cache
    private String tableName = null;
    private String cacheKeyValue = null; // the cache key
    private boolean cacheWritten = false;
    private int format = 0; // 0 - rss

    public boolean useDirectCache = true;
    private ScriptNode parentElement;

    long maxAgeMinutes = -1;
    private CacheAttribute recurseDepAttribute = null;
    private CacheAttribute keyAttribute = null;
    static final KeywordTable CACHE_KIND = new KeywordTable("cache", "rsb:cache", "api:cache", "arc:cache");
    private CacheAttribute updateAttribute = null;
    private String sourcePath = null;

    /**
     * Creates new element to wrap the keyword.
     * @param e The keyword encapsulated by the new object.
     * @throws ScriptParseException If the object is not a valid Cache tag.
     */
    public CacheElement(ScriptNode node) throws ScriptParseException
    {
        parentElement = node;
        // Reject the keyword unless its parent is one of the script tags.
        keywordName = CACHE_KIND.getKeyword(node); // can be cache, rsb:cache, api:cache or arc:cache

        sourcePath = parentElement.script.fileName;

        int i = 0;

        Checks.validate(parentElement.getParent());

        if (!(ScriptOperation.scriptTags.contains(parentElement.getParent().getTagName())))
            throw new ScriptParseException(keywordName, "Only results of a script can be cached, " + keywordName + " cannot be a child of " +
                                           parentElement.getParent().getDisplayName() + ".", parentElement);

        for (Enumeration en = parentElement.attributes.elements(); en.hasMoreElements();)
        {
            Attribute a = (Attribute) en.nextElement();
            String localName = a.getLocalName();
            String val = a.getValue();

            if (localName.equals("duration"))
                try
                {
                    // Minutes as an int; -1 stays as the marker for "no duration given".
                    maxAgeMinutes = Integer.parseInt(val);
                }
                catch (Exception aex)
                {
                    throw new ScriptParseException(keywordName, "Duration is specifed as number of minutes a feed may be cached before it is refreshed, '" + val + "' does not represent minutes.", parentElement);
                }
            else if (localName.equals("file"))
                fileAttribute = new CacheAttribute(val, parentElement);
            else if (localName.equals("key"))
                keyAttribute = new CacheAttribute(val, parentElement);
            else if (localName.equals("update"))
                updateAttribute = new CacheAttribute(val, parentElement);
            else if (localName.equals("priority"))
            {
                val = val.toLowerCase();

                if (val.equals("low") || val.equals("belownormal") || val.equals("normal") || val.equals("abovenormal") || val.equals("high") || val.equals("notremoveable"))
                    priority = val;
                else
                    throw new ScriptParseException(keywordName, "Cache priority must be one of the following: Low, BelowNormal, Normal, AboveNormal, High, NotRemovable.", parentElement);
                throw new ScriptParseException(keywordName, "The Java version of the Acme engine does not support cache priority.", parentElement);
            }
            else if (localName.equals("dependency"))
                dependencyAttribute = new CacheAttribute(val, parentElement);
            else if (localName.startsWith("recursedep"))
                recurseDepAttribute = new CacheAttribute(val, parentElement);
            else if (localName.equals("format"))
            {
                val = val.toLowerCase();

                if (val.equals("rss"))
                    format = 0;
                else
                    throw new ScriptParseException(keywordName, "Format must be one of the following: Rss.", parentElement);
            }
            else if (localName.equals("table"))
                tableName = val;
            else
                throw new ScriptParseException(keywordName, "Unknown attribute " + localName + ".", parentElement);

            i++;
        }

        // A file cache needs an expiry rule (duration or dependency). A key cache does not.
        if (maxAgeMinutes == -1 && dependencyAttribute == null && fileAttribute != null)
            throw new ScriptParseException(getName(), "The 'duration' (in minutes) or dependency must be specified to use the file cache.", parentElement);

        // At least one cache target is required. When both are given, execute uses the key and
        // ignores the file.
        if (fileAttribute == null && keyAttribute == null)
            throw new ScriptParseException(getName(), "Either a file or a key must be specified to cache contents.", parentElement);
    }

    /**
     * Writes the provided vector to the cache file, or keeps it under the cache key.
     * @param context The context of the request being processed.
     * @param recs The vector to write to the cache.
     */
    public void writeCachedVector(ScriptContext context, Vector recs)
    {
        // Writes at most once, and only when execute has set a file path or a key. Errors are
        // ignored, so the request goes on without a cache file.
        if (!cacheWritten && (cacheFilePath != null || cacheKeyValue != null))
            try
            {
                if (cacheFilePath != null)
                    CacheStore.
                        writeItems(context, recs, cacheFilePath);
                else
                    Session.getSessionCache().put(cacheKeyValue, recs);
            }
            catch (Exception ex) { }
    }

    private void writeCachedOutput(ScriptContext context) throws FeedException
    {
        Object cachedObj = Session.getSessionCache().get(cacheKeyValue);

        if (cachedObj != null)
        {
            if (useDirectCache)
                try
                {
                    Vector recs = (Vector) cachedObj;

                    if (recs.size() > 0)
                    {
                        ItemNode item = (ItemNode) recs.
                                      elementAt(0);

                        context.getRootItem().
                            copyFrom(item, false);

                        for (int i = 1; i < recs.size(); i++)
                        {
                            context.getCurrentItem().setName("*");
                            item = (ItemNode) recs.elementAt(i);
                            context.getCurrentItem().
                                copyFrom(item, false);
                            context.addItem(context.getCurrentItem());
                        }

                        cacheWritten = true;
                    }
                }
                catch (Exception ex) {}
            else
                try
                {
                    byte[] bytes = (byte[]) cachedObj;
                    context.getOutputStream().
                        write(bytes);
                    cacheWritten = true;
                }
                catch (Exception ex) { }
        }
        else
        {
            // Non-direct mode: route the output through a CacheFileWriter so it is captured under
            // the key. It is committed in closeCacheWriter.
            if (!useDirectCache) // collect the output and write it to the cache
                try
                {
                    String depKey = null;

                    if (dependencyAttribute != null)
                        depKey = dependencyAttribute.evaluate(context);

                    boolean recurse = recurseDepAttribute != null && Platform.toBoolean(recurseDepAttribute.evaluate(context), false);

                    // maxAgeMinutes is passed as -1 when no duration was given.
                    CacheFileInfo fileInfo = new CacheFileInfo(cacheKeyValue, (int) maxAgeMinutes, priority, depKey, recurse);
                    cacheWriter = new CacheFileWriter(context.getOutputStream(), fileInfo, context);

                    context.setOutputWriter(cacheWriter);
                }
                catch (Exception ex)
                {
                    context.log.
                        error("Could not open the cache file " + cacheFilePath + ".", ex);
                }
        }
    }

    /**
     * Writes the cached output if it is still valid; otherwise prepares the cache to receive the
     * output of the script.
     * @param context The object representing the request that is being processed by the engine.
     * @throws FeedException If an error occurrs while checking the cache.
     */
    @Override
    public void execute(ScriptContext context) throws FeedException
    {
        // check whether raw reading is allowed as default
        if (sourcePath != null && (sourcePath.endsWith(".rst") || sourcePath.endsWith(".aspx")) && context.getOutputStream() != null)
            useDirectCache = false;

        // Key cache: the key is prefixed with the base URL and "_". For example, key "feed"
        // becomes "<base url>_feed".
        if (keyAttribute != null) // cache key type
        {
            cacheKeyValue = StringUtil.getBaseUrl() + "_" + keyAttribute.evaluate(context);
            writeCachedOutput(context);
        }
        else // file type
        {
            String relFilePath = fileAttribute.evaluate(context);
            // The file attribute is relative and is resolved against the request context.
            cacheFilePath = StringUtil.resolvePath(context, relFilePath).path;

            FileService fs = (FileService) context.getService("file.service");

            // One-element array used as an out parameter: isCacheFresh stores the cache file's
            // modified time here.
            long[] mod = new long[1];

            if (isCacheFresh(context, mod, fs))
            {
                if (touchCacheFile(context, relFilePath, mod[0]))
                {
                    // Write contents of file to output object
                    if (useDirectCache)
                        copyCachedFileChunked(context, fs);
                    else
                        copyCachedFile(context, fs);
                }
                else
                    cacheWritten = true;
            }
            else if (!useDirectCache)
                try
                {
                    CacheFileInfo fileInfo = new CacheFileInfo(cacheFilePath, context);
                    cacheWriter = new CacheFileWriter(context.getOutputStream(), fileInfo, context);

                    context.setOutputWriter(cacheWriter);
                }
                catch (Exception ex)
                {
                    context.log.
                        error("Could not open the cache file " + cacheFilePath + ".", ex);
                }
        }
    }

    // returns true if the cached file may be used
    private boolean isCacheFresh(ScriptContext context, long[] mod, FileService fs) throws FeedException
    {
        // update="true", in any case, forces regeneration even when the file is current.
        if (updateAttribute != null && updateAttribute.evaluate(context).equalsIgnoreCase("true"))
            return false;

        try
        {
            // Filled before any later return. The caller reads it only when this method returns
            // true.
            mod[0] = fs.getLastModified(cacheFilePath); // cached file must exist
        }
        catch (Exception lm)
        {
            return false; // means the cached file was not found
        }

        //  something that invalidates the cache file in any case - the source .rst file must not be newer
        //  otherwise changes would never have effect for all requests after initial request of the Rst
        File f = new File(sourcePath);
        long rstModified = f.lastModified();

        // Uses >=, so a source file with the same timestamp as the cache also counts as stale.
        if (rstModified >= mod[0])
            return false; // cached file too old

        if (dependencyAttribute != null)
        {
            String dep = dependencyAttribute.evaluate(context);

            if (Platform.isEmpty(dep))
                throw new FeedException(getName(), "The dependency list should not be empty.");

            // Check whether the cache file is older
            boolean recurse = recurseDepAttribute != null && Platform.toBoolean(recurseDepAttribute.evaluate(context), false);
            // With a dependency list, the duration is not consulted.
            if (!hasChangedDependency(mod[0], dep, recurse, fs))
                return true;
        }
        else if (mod[0] <= System.currentTimeMillis() && System.currentTimeMillis() - mod[0] < maxAgeMinutes * 60L * 1000L)
            return true;
        return false;
    }

    private boolean hasChangedDependency(long fileMod, String deps, boolean recurse, FileService fs) throws FeedException
    {
        //  check whether any files of dependency list are newer than the cached file
        java.util.Vector tokens = StringUtil.splitTokens(deps, ",");

        // The dependency list is comma separated. Each path is checked in turn, and the first
        // newer one ends the search.
        for (int i = 0; i < tokens.size(); i++)
        {
            String dependencyPathName = (String) tokens.elementAt(i);

            try
            {
                if (fs instanceof DirectoryService)
                {
                    if (hasChangedDirDependency(fileMod, dependencyPathName, recurse, (DirectoryService) fs))
                        return true;
                }
                else
                {
                    // Only a DirectoryService can walk directories, so recurse mode fails on a
                    // plain FileService.
                    if (recurse)
                        throw new FeedException(getName(), "File service does not support Recurse Dependency mode. " + fs.toString());

                    if (fs.getLastModified(dependencyPathName) > fileMod)
                        return true;
                }
            }
            catch (Exception fnfe)
            {
                // Any failure, including a missing dependency, becomes a FeedException instead of
                // "changed".
                throw new FeedException(getName(), "Could not check the last modified time for the dependency: " + dependencyPathName + ". The error was " + ExceptionFormatter.format(fnfe));
            }
        }

        return false;
    }

    private boolean hasChangedDirDependency(long fileMod, String dependencyPathName, boolean recurse, DirectoryService fs) throws IOException, FeedException
    {
        // The directory's own timestamp is checked before its entries.
        if (fs.getLastModified(dependencyPathName) > fileMod)
            return true;

        if (Platform.equalsText(fs.getFileType(dependencyPathName, ""), "dir"))
        {
            FileEntry[] files = fs.listFiles(dependencyPathName, "*", "");

            for (int i = 0; files != null && i < files.length; i++)
            {
                String subPathname = files[i].path;

                if (Platform.equalsText(fs.getFileType(subPathname, ""), "dir"))
                {
                    // Without recurse, subdirectories are skipped and only the files directly
                    // inside are compared.
                    if (recurse)
                    {
                        if (hasChangedDirDependency(fileMod, subPathname, recurse, fs))
                            return true;
                    }
                }
                else if (fs.getLastModified(subPathname) > fileMod)
                    return true;
            }
        }

        return false;
    }

    private void copyCachedFile(ScriptContext context, FileService fs)
    {
        InputStream f = null;

        try
        {
            int n;
            // 200 KB per read. Example: a 500 KB file takes three reads (200, 200, 100).
            int BUFFER_LENGTH = 200 * 1024;
            byte[] buff = new byte[BUFFER_LENGTH];

            f = fs.openInputStream(cacheFilePath, "r", false);

            while ((n = f.read(buff)) != -1)
                context.getOutputStream().write(buff, 0, n);

            // Set only after the whole file is copied. If the copy fails, cacheWritten stays
            // false, but bytes already written remain in the output.
            cacheWritten = true;
        }
        catch (Exception ex) { }
        finally
        {
            if (f != null)
                try
                {
                    f.close();
                }
                catch (Exception ex) { }
        }
    }

    private void copyCachedFileChunked(ScriptContext context, FileService fs)
    {
        InputStream f = null;
        ChunkedWriter chunkedWriter = new ChunkedWriter(context);

        try
        {
            int n;
            int BUFFER_LENGTH = 200 * 1024;
            byte[] buff = new byte[BUFFER_LENGTH];

            f = fs.openInputStream(cacheFilePath, "r", false);

            while ((n = f.read(buff)) != -1)
                chunkedWriter.write(Tokenizer.decode(buff, 0, n));

            cacheWritten = true;
        }
        catch (Exception ex) { }
        finally
        {
            if (f != null)
                try
                {
                    f.close();
                }
                catch (Exception ex) { }
        }
    }

    private boolean touchCacheFile(ScriptContext context, String relFilePath, long lastMod)
    {
        if (ScriptProcessor.getDebugManager() != null)
            StringUtil.computeFileKey(context, relFilePath);

        // The debug manager branch only computes the file key; the result is not used to reject
        // the file.
        return true; // Cached file is ok for use.
    }

    public void checkCache(ScriptContext context) throws FeedException
    {
        execute(context);
    }

    /**
     * Gets whether the results being cached have been written to the Response Writer.
     * @return True if the cached results have been saved in the Response Writer; otherwise, False.
     */
    public boolean isCacheWritten()
    {
        return cacheWritten;
    }

    /**
     * Method to close the cache writer so that all data is written before the root tag is closed
     * @param context The context of the request being processed.
     * @param execError The error raised while executing, or null.
     */
    public void closeCacheWriter(ScriptContext context, Exception execError)
    {
        try
        {
            // Commits only when execution succeeded, so a failed run never replaces the cache
            // contents.
            if (cacheWriter != null)
                if (execError == null)
                    cacheWriter.commit();
        }
        catch (Exception rr)
        {
            context.log.
                error("Could not write to the cache.", rr);
        }
    }

    @Override
    public String getName()
    {
        return keywordName;
    }

    /**
     * Used by compiled code. Performs none of the checks of the ScriptNode constructor. Null arguments
     * leave the matching attribute unset, and parentElement stays null.
     */
    public CacheElement(int durationMinutes, String fileName, String keyName, String prio, String aDependency, String aRecurseDep, int aFormat, String aTable, String update, String sourcePath) throws ScriptParseException
    {
        maxAgeMinutes = durationMinutes;
        if (fileName != null) fileAttribute = new CacheAttribute(fileName, null);
        if (keyName != null) keyAttribute = new CacheAttribute(keyName, null);
        priority = prio;
        if (aDependency != null) dependencyAttribute = new CacheAttribute(aDependency, null);
        if (aRecurseDep != null) recurseDepAttribute = new CacheAttribute(aRecurseDep, null);
        format = aFormat;
        tableName = aTable;
        this.sourcePath = sourcePath;
        if (update != null) updateAttribute = new CacheAttribute(update, null);
    }

    @Override
    public void generate(Generatable cx) throws FeedException
    {
        // Code generation for this keyword must go through compile; a CodeWriter here is always
        // rejected.
        if (cx instanceof CodeWriter)
            rejectKeyWord((CodeWriter) cx); // always throws

        else cx.writeReference(getName());
    }

    private void rejectKeyWord(CodeWriter cx) throws FeedException
    {
        throw new FeedException(getName(),
            "RSBCacheKeyWord only should be compiled via RSBRootKeyWord.");
    }

    public String compile(Generatable cx) throws FeedException
    {
        if (cx instanceof CodeWriter)
        {
            return compileKeyWord((CodeWriter) cx);
        }
        cx.writeReference(getName());
        return null;
    }

    // version for compilation
    private String compileKeyWord(CodeWriter cx) throws FeedException
    {
        // Only the ScriptNode constructor sets parentElement, so only that path declares the parent.
        if (parentElement != null) cx.getNodeWriter(parentElement).declare();

        // Arguments are emitted in the order duration, file, key, priority, dependency, recursion,
        // format, table, update, source path. The generated constructor call relies on this order.
        String variableName = cx.newInstance("RSBCacheKeyWord", getName(),
            Long.valueOf(maxAgeMinutes), fileAttribute, keyAttribute,
            priority, dependencyAttribute, recurseDepAttribute,
            Integer.valueOf(format), tableName, updateAttribute, "getFileBeingParsed()");
        cx.endStatement();
        return variableName;
    }

    public String getSourcePath()
    {
        return sourcePath;
    }

    public void setSourcePath(String sourcePath)
    {
        this.sourcePath = sourcePath;
    }
}
