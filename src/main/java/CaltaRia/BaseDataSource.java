package CaltaRia;

/**
 * The base of a data source; AbstractDataSource extends it and no file calls a member of it.
 */
public abstract class BaseDataSource
{
}
