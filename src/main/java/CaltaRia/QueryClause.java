/*
 * Lists twelve constants naming query clause kinds, from None to Full.
 */
package CaltaRia;

public enum QueryClause {
  None,
  Where,
  Join,
  Grouping,
  Having,
  OrderBy,
  Limit,
  Offset,
  SubSelect,
  Union,
  SelectListItem,
  Full
}
