/*
 * Declares a row format that adds nothing to what RowFormat gives.
 */
package CaltaRia;

class BaseRowFormat extends RowFormat {

}
