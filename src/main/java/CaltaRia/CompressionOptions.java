package CaltaRia;

/**
 * Options of a compressed output; none are defined yet, so the writers pass null.
 */
class CompressionOptions
{
}
