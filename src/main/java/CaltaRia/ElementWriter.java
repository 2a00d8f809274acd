/*
 * Declares the callbacks an element-oriented writer must supply: opening and closing named
 * elements, and emitting attributes, text, comments, CDATA, raw content, lists, indexed entries
 * and key/value pairs.
 */
package CaltaRia;

public interface ElementWriter 
{
    void startElement(String name);
    
    void endElement(String name);
    
    void writeAttributes(String p0, String p1, String p2, boolean p3);
    
    void writeText(String text);
    
    void writeIndexed(int p0, String p1);
    
    void writeList(String p0, String[] p1);
    
    void writeComment(String comment);
    
    void writeCData(String data);
    
    void writeRaw(String raw);
    
    void writePair(String p0, String p1);
    
    void writeNamedAttribute(String p0, String p1, String p2, boolean p3);
    
    void writeKeyValue(String key, String value);
}
