/*
 * Base for named date functions that give a start and an end literal; keeps the caller's
 * FunctionContext and a scale that subclasses may set.
 */
package CaltaRia;

abstract class DateFunction {
    protected int scale;

    protected FunctionContext context;

    protected DateFunction(FunctionContext context) {
        this.context = context;
    }

    protected void setScale(int scale) {
        this.scale = scale;
    }

    public abstract String getName();

    public abstract Literal getStartValue();

    public abstract Literal getEndValue();
}
