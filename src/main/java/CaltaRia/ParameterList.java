package CaltaRia;

import java.util.ArrayList;

/**
 * The parameters of a command, in order.
 */
class ParameterList extends ArrayList<Parameter>
{
}
