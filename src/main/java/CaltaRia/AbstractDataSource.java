/*
 * Abstract subtype of BaseDataSource that declares no members of its own.
 */
package CaltaRia;

public abstract class AbstractDataSource extends BaseDataSource {

}
