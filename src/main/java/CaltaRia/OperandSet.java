package CaltaRia;

import java.util.HashSet;

/**
 * Operands a condition may replace by their values.
 */
class OperandSet extends HashSet<Operand>
{
}
