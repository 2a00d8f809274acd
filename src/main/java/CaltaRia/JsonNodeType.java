/*
 * Lists the three node kinds that JsonNode.write tells apart when it picks brackets, braces or a
 * plain value.
 */
package CaltaRia;

/**
 * The kind of a JsonNode: an object ({...}), an array ([...]) or a property (label and value).
 */
public enum JsonNodeType
{
	OBJECT, ARRAY, PROPERTY
}
