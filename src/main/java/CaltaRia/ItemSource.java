/*
 * Contract for a source that takes templates, finishes, toggles activity, and yields items.
 */
package CaltaRia;

import java.util.List;

interface ItemSource {
    void process(SqlTemplate psql) throws Exception;

    void finish() throws Exception;

    void setActive(boolean active);

    List<InvokeParams> getItems();
}
