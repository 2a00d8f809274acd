/*
 * Keeps the lookup table for HPACK-style HTTP/2 header compression. Index 0 is an empty
 * placeholder, indices 1 to 61 hold the fixed entries, and dynamic entries follow from index 62,
 * newest first. size tracks only the dynamic entries, each costing its name length plus value
 * length plus 32. addEntry grows it, and evictTo drops the oldest entries until it fits. Both
 * lookups scan from index 1 and return the first match.
 */
package CaltaRia;

import java.util.Vector;

class HeaderTable {

    /**
     * Raw Vector of HeaderField; getEntry and the lookups cast each element on the way out.
     */
    private Vector entries;
    /**
     * Sums the costs of the dynamic entries only, so a freshly reset table has size 0 even with
     * its 62 fixed slots.
     */
    private int size;

    HeaderTable() {
        entries = new Vector();
        size = 0;
        reset();
    }

    /**
     * Drops every dynamic entry and rebuilds the 62 fixed slots in index order. The order matters
     * because entries are addressed by position; e.g. getEntry(2) is :method GET.
     */
    public void reset() {
        size = 0;
        entries.clear();
        entries.add(new HeaderField("", ""));
        entries.add(new HeaderField(":authority", ""));
        entries.add(new HeaderField(":method", "GET"));
        entries.add(new HeaderField(":method", "POST"));
        entries.add(new HeaderField(":path", "/"));
        entries.add(new HeaderField(":path", "/index.html"));
        entries.add(new HeaderField(":scheme", "http"));
        entries.add(new HeaderField(":scheme", "https"));
        entries.add(new HeaderField(":status", "200"));
        entries.add(new HeaderField(":status", "204"));
        entries.add(new HeaderField(":status", "206"));
        entries.add(new HeaderField(":status", "304"));
        entries.add(new HeaderField(":status", "400"));
        entries.add(new HeaderField(":status", "404"));
        entries.add(new HeaderField(":status", "500"));
        entries.add(new HeaderField("accept-charset", ""));
        entries.add(new HeaderField("accept-encoding", "gzip, deflate"));
        entries.add(new HeaderField("accept-language", ""));
        entries.add(new HeaderField("accept-ranges", ""));
        entries.add(new HeaderField("accept", ""));
        entries.add(new HeaderField("access-control-allow-origin", ""));
        entries.add(new HeaderField("age", ""));
        entries.add(new HeaderField("allow", ""));
        entries.add(new HeaderField("authorization", ""));
        entries.add(new HeaderField("cache-control", ""));
        entries.add(new HeaderField("content-disposition", ""));
        entries.add(new HeaderField("content-encoding", ""));
        entries.add(new HeaderField("content-language", ""));
        entries.add(new HeaderField("content-length", ""));
        entries.add(new HeaderField("content-location", ""));
        entries.add(new HeaderField("content-range", ""));
        entries.add(new HeaderField("content-type", ""));
        entries.add(new HeaderField("cookie", ""));
        entries.add(new HeaderField("date", ""));
        entries.add(new HeaderField("etag", ""));
        entries.add(new HeaderField("expect", ""));
        entries.add(new HeaderField("expires", ""));
        entries.add(new HeaderField("from", ""));
        entries.add(new HeaderField("host", ""));
        entries.add(new HeaderField("if-match", ""));
        entries.add(new HeaderField("if-modified-since", ""));
        entries.add(new HeaderField("if-none-match", ""));
        entries.add(new HeaderField("if-range", ""));
        entries.add(new HeaderField("if-unmodified-since", ""));
        entries.add(new HeaderField("last-modified", ""));
        entries.add(new HeaderField("link", ""));
        entries.add(new HeaderField("location", ""));
        entries.add(new HeaderField("max-forwards", ""));
        entries.add(new HeaderField("proxy-authenticate", ""));
        entries.add(new HeaderField("proxy-authorization", ""));
        entries.add(new HeaderField("range", ""));
        entries.add(new HeaderField("referer", ""));
        entries.add(new HeaderField("refresh", ""));
        entries.add(new HeaderField("retry-after", ""));
        entries.add(new HeaderField("server", ""));
        entries.add(new HeaderField("set-cookie", ""));
        entries.add(new HeaderField("strict-transport-security", ""));
        entries.add(new HeaderField("transfer-encoding", ""));
        entries.add(new HeaderField("user-agent", ""));
        entries.add(new HeaderField("vary", ""));
        entries.add(new HeaderField("via", ""));
        entries.add(new HeaderField("www-authenticate", ""));
    }

    /**
     * Index 0 returns the placeholder; an index at or past entries.size() makes Vector throw
     * ArrayIndexOutOfBoundsException.
     */
    public HeaderField getEntry(int i) {
        return (HeaderField) entries.get(i);
    }

    /**
     * Removes from the highest index, which holds the oldest dynamic entry because addEntry always
     * inserts at 62. Example: A (cost 36) is added, then B (cost 40) pushes A to 63, giving size
     * 76. evictTo(50) removes A, size drops to 40, and the loop stops.
     */
    public void evictTo(int maxSize) {
        while (size > maxSize) {
            int j = entries.size() - 1;
            HeaderField header = (HeaderField) entries.get(j);
            entries.remove(header);
            // Each entry counts its name and value plus 32 bytes of overhead.
            size = size - (header.getName().length() + header.getValue().length() + 32);
        }
    }

    /**
     * Does not evict by itself, so size can exceed any limit until evictTo runs. Example: ("x-a",
     * "1") adds 3 + 1 + 32 = 36.
     */
    public void addEntry(String name, String value) {
        // Dynamic entries are inserted right after the 62 fixed entries.
        entries.add(62, new HeaderField(name, value));
        size = size + (name.length() + value.length() + 32);
    }

    /**
     * Matches name and value exactly. Fixed entries come first, so a header present in both parts
     * returns its fixed index; e.g. :method POST gives 3. Returns -1 if there is no match.
     */
    public int indexOfEntry(HeaderField header) {
        for (int i = 1; i < entries.size(); ++i) {
            if (((HeaderField) entries.get(i)).getName().equals(header.getName())
                    && ((HeaderField) entries.get(i)).getValue().equals(header.getValue())) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Returns the first entry with this name; e.g. :status gives 8, the 200 entry.
     */
    public int indexOfName(String name) {
        for (int i = 1; i < entries.size(); ++i) {
            if (((HeaderField) entries.get(i)).getName().equals(name)) {
                return i;
            }
        }

        return -1;
    }
}
