/*
 * Models a tree of values in which each node has a kind (primitive, struct, array or dictionary),
 * an optional name, a raw value, a header and an ordered list of children. The static factories
 * pick the concrete node class. The two constructors differ in whether the caller supplies the
 * header or it is derived from the value. clone makes a shallow copy through copyFrom.
 */
package CaltaRia;

import java.util.ArrayList;
import java.util.List;

public class DataValue {

    enum ValueKind {
        Primitive,
        Struct,
        Array,
        Dictionary
    }

    private ValueKind kind;
    private String name;
    protected Object value;
    private List<DataValue> children;
    private ValueHeader header;

    /**
     * Marks the node Primitive whatever the value is, and keeps the caller's header as given.
     */
    protected DataValue(Object value, ValueHeader header) {
        this.value = value;
        this.header = header;
        this.kind = ValueKind.Primitive;
        this.children = new ArrayList<>();
    }

    protected DataValue(Object value, ValueKind kind) {
        this.value = value;
        this.kind = kind;
        // Both header parts come from the value's string form; e.g. 42 gives ValueHeader("42",
        // "42"), and null gives "null" for both.
        this.header = new ValueHeader(value + "", value + "");
        this.children = new ArrayList<>();
    }

    /**
     * Leaves children null, so childCount, getChild and addChild throw until copyFrom or a
     * subclass sets it.
     */
    protected DataValue() {
    }

    public static DataValue of(Object value, ValueHeader header) {
        return new DataValue(value, header);
    }

    public static DataValue ofString(String value) {
        return new StringDataValue(value);
    }

    public static DataValue ofIndexed(String name, DataValue parent, int index) {
        return new CompositeDataValue(name, parent, index);
    }

    public static DataValue ofChildren(String name, DataValue[] children) {
        // Builds a parentless composite with index -1, then adds the children in array order.
        CompositeDataValue result = new CompositeDataValue(name, null, -1);
        for (DataValue child: children) {
            result.addChild(child);
        }

        return result;
    }

    public static DataValue ofParent(Object value, DataValue parent) {
        return new LinkedDataValue(value, parent);
    }

    public int childCount() {
        return children.size();
    }

    /**
     * Throws IndexOutOfBoundsException for an index outside 0 to childCount() - 1.
     */
    public DataValue getChild(int index) {
        return children.get(index);
    }

    public void addChild(DataValue value) {
        children.add(value);
    }

    public Object getValue() {
        return value;
    }

    public boolean isPrimitive() {
        return kind == ValueKind.Primitive;
    }

    public boolean isStruct() {
        return kind == ValueKind.Struct;
    }

    public boolean isArray() {
        return kind == ValueKind.Array;
    }

    public boolean isDictionary() {
        return kind == ValueKind.Dictionary;
    }

    public ValueHeader getHeader() {
        return header;
    }

    @Override
    public DataValue clone() {
        // new DataValue() gives a base-class node, which copyFrom then fills.
        DataValue result = new DataValue();
        result.copyFrom(this);
        return result;
    }

    /**
     * name is not copied, so a clone starts unnamed.
     */
    protected void copyFrom(DataValue other) {
        value = other.value;
        header = other.header;
        kind = other.kind;
        value = other.value;
        // The list itself is shared rather than copied, so addChild on the copy also adds to the
        // original.
        children = other.children;
    }

    public void setName(String value) {
        this.name = value;
    }

    public String getName() {
        return name;
    }
}
