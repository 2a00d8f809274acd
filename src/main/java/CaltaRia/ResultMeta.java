/*
 * Declares read and write access to a result's name, type category, value header and list of
 * column names.
 */
package CaltaRia;

import java.util.List;

public interface ResultMeta {

    public String getName();

    public TypeInfo.Category getType();

    public ValueHeader getHeader();

    public List<String> getColumns();

    public void setName(String value);

    public void setType(TypeInfo.Category value);

    public void setHeader(ValueHeader value);

    public void setColumns(List<String> columns);
}
