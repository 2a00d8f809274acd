/*
 * Helpers that cut trailing segments from '/'-separated paths and pick a segment name, using the
 * segment before a trailing wildcard when only the schema is wanted. The two shorter methods fill
 * in the default "%" wildcard and child flag, then delegate to resolveSegmentName.
 */
package CaltaRia;

public class PathUtil {

    public static String WILDCARD = "%";

    /**
     * Keeps the first split-length-minus-count pieces, each prefixed with '/', so a count at least
     * equal to the number of pieces yields an empty string.
     */
    public static String trimPath(String path, int count) {
        String[] split = Platform.split(path, true, "/");
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < split.length - count; i++) {
            sb.append("/").append(split[i]);
        }
        return sb.toString();
    }

    public static String getSegmentName(String path, String parentName, boolean isSchemaOnly) throws Exception {
        return getSegmentNameWithChild(path, parentName, isSchemaOnly, false);
    }

    public static String getSegmentNameWithChild(String path, String parentName, boolean isSchemaOnly, boolean isChild) throws Exception {
        return resolveSegmentName(path, parentName, isSchemaOnly, isChild, WILDCARD);
    }

    /**
     * Returns the text after the last '/', or the whole path when there is no '/'. Example:
     * "/db/table/%" gives "%" normally but "table" when isSchemaOnly is set. With isChild and
     * parentName "p" as well, it gives "tablepchild".
     */
    public static String resolveSegmentName(String path, String parentName, boolean isSchemaOnly, boolean isChild, String wildCard) throws Exception {
        String segmentName = "";
        int index = path.lastIndexOf('/');
        segmentName = path.substring(index + 1);

        // When the last segment is the wildcard, use the segment before it instead.
        if (isSchemaOnly && segmentName.equals(wildCard)) {
            String newSegmentPath = path.substring(0, index);
            index = newSegmentPath.lastIndexOf('/');
            segmentName = newSegmentPath.substring(index + 1);
            if (isChild) {
                segmentName += parentName + "child";
            }
        }

        return segmentName;
    }
}
