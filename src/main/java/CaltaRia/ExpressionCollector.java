/*
 * Recursively walks a query tree by Java overload dispatch, one collectSubQueries overload per
 * node kind, starting from a row source. Row sources lead to joins, wrapped and derived sources,
 * table nodes and conditions; expressions lead to function arguments, criteria sides, value lists
 * and nested sources. Every overload shares one result list and appends a SubQuery node when it
 * reaches one. Types matching no branch add nothing, and null values fail every instanceof test,
 * so those overloads skip them.
 */
package CaltaRia;

import java.util.ArrayList;
import java.util.List;

/**
 * Walks a query tree and collects its sub-queries (SubQuery nodes) in visit order; duplicates are kept.
 */
class ExpressionCollector {
    /**
     * Entry point; the list is created here and filled in place by the private overloads.
     */
    public static List<ExprNode> collectSubQueries(RowSource source) {
        List<ExprNode> subQueries = new ArrayList<>();
        collectSubQueries(subQueries, source);

        return subQueries;
    }

    /**
     * A found SubQuery is added but not entered, so queries nested inside it are not collected by
     * this walk.
     */
    private static void collectSubQueries(List<ExprNode> subQueries, ExprNode node) {
        if (node instanceof FunctionCall) {
            FunctionCall fc = (FunctionCall) node;
            for (Expression arg : fc.getArguments()) {
                collectSubQueries(subQueries, arg);
            }
        } else if (node instanceof LiteralNode || node instanceof ColumnExpression) {
            collectSubQueries(subQueries, node.getSource());
        } else if (node instanceof SubQuery) {
            subQueries.add(node);
        }
    }

    /**
     * The order-by is visited only when a group-by exists, and the group-by's two sides come
     * before it.
     */
    private static void collectSubQueries(List<ExprNode> subQueries, SelectBlock block) {
        collectSubQueries(subQueries, block.getFrom());
        Clauses groupBy = block.getGroupBy();
        if (groupBy != null) {
            collectSubQueries(subQueries, groupBy.getLeft());
            collectSubQueries(subQueries, groupBy.getRight());
            collectSubQueries(subQueries, block.getOrderBy());
        }
    }

    /**
     * Visits select columns, then the where clause, then each block, so sub-queries appear in that
     * order; other SqlNode kinds are ignored.
     */
    private static void collectSubQueries(List<ExprNode> subQueries, SqlNode node) {
        if (node instanceof CompoundQuery) {
            collectSubQueries(subQueries, ((CompoundQuery) node).getLeft());
            collectSubQueries(subQueries, ((CompoundQuery) node).getRight());
        } else if (node instanceof SelectQuery) {
            SelectQuery sq = (SelectQuery) node;
            for (ExprNode item : sq.getColumns()) {
                collectSubQueries(subQueries, item);
            }

            collectSubQueries(subQueries, ((SelectQuery) node).getWhere());

            for (SelectBlock block : ((SelectQuery) node).getBlocks()) {
                collectSubQueries(subQueries, block);
            }
        }
    }

    private static void collectSubQueries(List<ExprNode> subQueries, Expression arg) {
        // ExprNode is tested first, so an argument that is also a Criterion or RowSource follows
        // the ExprNode path.
        if (arg instanceof ExprNode) {
            collectSubQueries(subQueries, (ExprNode) arg);
        } else if (arg instanceof CloneableValueWrapper) {
            collectSubQueries(subQueries, ((CloneableValueWrapper) arg).getValue());
        } else if (arg instanceof Criterion) {
            collectSubQueries(subQueries, ((Criterion) arg).getLeft());
            collectSubQueries(subQueries, ((Criterion) arg).getRight());
        } else if (arg instanceof RowSource) {
            collectSubQueries(subQueries, (RowSource) arg);
        } else if (arg instanceof ValueList) {
            Expression[] items = ((ValueList) arg).getValues();
            for (Expression item : items) {
                collectSubQueries(subQueries, item);
            }
        }
    }

    /**
     * Join sides are visited left then right; an ApplySource's extra part is visited even when it
     * has no input.
     */
    private static void collectSubQueries(List<ExprNode> subQueries, RowSource source) {
        if (source instanceof JoinSource) {
            collectSubQueries(subQueries, ((JoinSource) source).getLeft());
            collectSubQueries(subQueries, ((JoinSource) source).getRight());
        } else if (source instanceof WrapperSource) {
            collectSubQueries(subQueries, ((WrapperSource) source).getInner());
        } else if (source instanceof DerivedSource) {
            collectSubQueries(subQueries, ((DerivedSource) source).getInner());
        } else if (source instanceof TableSource) {
            TableSource ts = (TableSource) source;
            collectSubQueries(subQueries, ts.getNodes());
            Expression condition = ts.getCondition();
            if (condition != null) {
                // The condition is cast to CloneableValueWrapper, so any other Expression type
                // here throws ClassCastException.
                collectSubQueries(subQueries, ((CloneableValueWrapper) condition).getValue());
            }
        } else if (source instanceof ApplySource) {
            ApplySource as = (ApplySource) source;
            if (as.getInput() != null) {
                collectSubQueries(subQueries, as.getInput());
                // The condition is skipped when the join type is PREDICT TRUE, ignoring case, and
                // also whenever input is null.
                if (!Platform.equalsIgnoreCase("PREDICT TRUE", as.getJoinType()))
                    collectSubQueries(subQueries, as.getCondition());
            }

            collectSubQueries(subQueries, as.getExtra());
        }
    }
}
