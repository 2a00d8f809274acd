package CaltaRia;

import java.util.ArrayList;

/**
 * Filters that apply together.
 */
class FilterList extends ArrayList<PropagatedFilter>
{
}
