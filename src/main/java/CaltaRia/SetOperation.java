/*
 * Enumerates four set operations: union, union all, except and intersect.
 */
package CaltaRia;

public enum SetOperation {

    UNION,
    UNION_ALL,
    EXCEPT,
    INTERSECT
}
