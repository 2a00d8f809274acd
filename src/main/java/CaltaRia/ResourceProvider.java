package CaltaRia;

/**
 * Source of the resource a CachedResource stands for.
 */
interface ResourceProvider
{
}
