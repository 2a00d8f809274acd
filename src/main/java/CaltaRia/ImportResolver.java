package CaltaRia;

import java.util.Vector;

/**
 * Resolver to load functions from imported libraries.
 */
class ImportResolver implements Resolver {

    /**
     * Entries with a prefix, searched newest first by resolveImport.
     */
    private Vector imports = new Vector();
    private Library libraryLoader;
    /**
     * Every found library, with no duplicates by equals(). This includes libraries imported
     * without a prefix.
     */
    private Vector libraries = new Vector();
    private Resolver parent;

    public ImportResolver(Resolver parent, Library loader) {
        this.parent = parent;
        this.libraryLoader = loader;
    }

    /**
     * Add an import to be searched later.
     * @param libraryRef a valid reference to the library.
     * @param prefix the prefix to be used with the child elements
     * @param instanceId the instance ID used as the specifier of the import.
     */
    @Override
    public void addImport(String libraryRef, String prefix, String instanceId) throws ExecException {
        Library lib;
        ImportEntry entry;

        lib = libraryLoader.findLibrary(libraryRef);
        if (lib == null)
            throw new ExecException("rsb:import", "Could not find the library '" + libraryRef + "'.");
        // A library imported twice is searched only once by plain name. Each prefixed import still
        // adds its own entry.
        if (!libraries.contains(lib))
            libraries.add(lib);

        // Normalized to "" so that the equals() in resolveImport never sees a null namespace. An
        // import with no id then matches names that have no dot.
        if (instanceId == null)
            instanceId = "";

        // With an empty prefix the library is reachable only by plain-name search.
        if (!StringUtil.isEmpty(prefix))  {
            entry = new ImportEntry(instanceId, prefix, lib);
            imports.add(entry);
        }
    }

    private ResolvedItem findInLibraries(String name, int searchDynamic) throws ExecException {
        ResolvedItem ret;
        int index;
        Library library;

        index = 0;
        while (index < libraries.size()) {
            library = (Library) libraries.get(index);
            ret = library.findItem(name, searchDynamic);
            if (ret != null)
                return ret;
            index++;
        }

        return null;
    }

    /**
     * Resolve a node by name.  This looks through the imports, then the imported
     * libraries, and finally the parent resolver.
     *
     * @param name The name of the node to be retrieved.
     * @param searchDynamic The lookup flags passed on to the libraries and the parent resolver.
     * @return The resolved item, or null if it was not found.
     */
    @Override
    public ResolvedItem resolve(String name, int searchDynamic) throws ExecException {
        ResolvedItem ret;
        String specifier;
        String item;

        ret = null;

        // Find the specifier, if applicable.
        specifier = "";

        item = name;
        // pos > 0 ignores a leading dot. "a.b.c" gives specifier "a" and item "b.c".
        int pos = name.indexOf('.');
        if (pos > 0) {
            specifier = name.substring(0, pos);
            item = name.substring(pos + 1);
        }


        // specifier is never null here. A name without a dot tries the imports whose namespace is
        // "".
        if (specifier != null)
            ret = resolveImport(specifier, item, searchDynamic);

        // Haven't found it, so search for the plain name in the libraries
        if (ret == null)
            ret = findInLibraries(name, searchDynamic);

        if (ret == null)
            ret = parent.resolve(name, searchDynamic);

        return ret;
    }

    /**
     * See if the node has been found within an import
     *
     * @param specifier If specified, only the library with the matching specifier
     */
    private ResolvedItem resolveImport(String specifier, String item, int searchDynamic) throws ExecException {
        ResolvedItem ret;
        ImportEntry entry;
        String qualifiedName;

        ret = null;
        // Walks backwards so the most recent matching import wins.
        for (int i = imports.size() - 1; i >= 0; i--) {
            entry = (ImportEntry) imports.get(i);
            if (entry.namespace.equals(specifier)) {
                // For example, prefix "x" and item "fn" are looked up as "x.fn".
                qualifiedName = entry.prefix + "." + item;
                ret = entry.library.findItem(qualifiedName, searchDynamic);
                if (ret != null)
                    return ret;
            }
        }

        return ret;
    }

    class ImportEntry {
        public String namespace;
        public String prefix;
        public Library library;

        public ImportEntry(String namespace, String prefix, Library library) {
            this.namespace = namespace;
            this.prefix = prefix;
            this.library = library;
        }
    }
}
