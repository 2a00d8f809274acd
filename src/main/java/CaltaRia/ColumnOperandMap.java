package CaltaRia;

import java.util.HashMap;

/**
 * The columns of the source that columns of the query stand for. (ColumnMapping, the name the
 * condition code gives it, is the bulk copy's source-to-target column pair.)
 */
class ColumnOperandMap extends HashMap<ColumnOperand, ColumnOperand>
{
}
