package CaltaRia;

/**
 * Callbacks for writing elements, attributes and text. Only the signatures are fixed here;
 * meanings are set by implementations.
 */
public interface ElementWriter 
{
    void startElement(String p0);
    
    void endElement(String p0);
    
    void writeAttributes(String p0, String p1, String p2, boolean p3);
    
    void writeText(String p0);
    
    void writeIndexed(int p0, String p1);
    
    void writeList(String p0, String[] p1);
    
    void writeComment(String p0);
    
    void writeCData(String p0);
    
    void writeRaw(String p0);
    
    void writePair(String p0, String p1);
    
    void writeNamedAttribute(String p0, String p1, String p2, boolean p3);
    
    void writeKeyValue(String p0, String p1);
}
