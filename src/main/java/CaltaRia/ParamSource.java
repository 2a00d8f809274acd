/*
 * Declares how procedure parameter metadata, converted values and names by index are obtained from
 * some source.
 */
package CaltaRia;

public interface ParamSource {
    ProcedureColumnRow[] getColumns();

    Object getValue(String dataValue, int dataType) throws Exception;

    Object getNameAt(int index) throws Exception;
}
