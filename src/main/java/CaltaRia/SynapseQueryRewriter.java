/*
 * Rewrites parsed query trees for the target SQL dialect before the base rewriter's own pass.
 * rewriteNode renames scalar function calls that use the "fn " form and maps the TIMESTAMPADD and
 * TIMESTAMPDIFF unit argument. rewriteCriterion first may unwrap a timestamp cast on one side of a
 * comparison. It then turns comparisons against resolvable date functions into explicit bounds.
 * Both overrides hand their result to the base class, and both read the shared config, so
 * setConfig has to run before any rewriting.
 */
package CaltaRia;

public class SynapseQueryRewriter extends BaseQueryRewriter {
    /**
     * Read by rewriteNode without a null check, so rewriteNode throws a NullPointerException if
     * setConfig was never called; rewriteCriterion guards only its own flag lookup, not the later
     * date-comparison step.
     */
    protected ConnectionSettings config;

    public void setConfig(ConnectionSettings config) {
        this.config = config;
    }

    @Override
    protected NamedNode rewriteNode(NamedNode node) throws Exception {
        // AllowScalarFunctions defaults to true when unset; with it off, function calls reach the
        // base rewriter unchanged.
        if (this.config.getBoolean(ConnectionProperty.AllowScalarFunctions, true) && node instanceof FunctionCall && ((FunctionCall) node).isScalarFunction()) {
            String name = node.getName();
            String newName = "";
            NodeList arguments = ((FunctionCall) node).getArguments();
            // Only names with the "fn " prefix are renamed. For example, "fn UCASE" becomes
            // "UCASE" and then "UPPER", while "fn ABS" becomes "ABS" and still counts as renamed.
            // A name without the prefix leaves newName empty, so the node is kept as it is.
            if (name.startsWith("fn ")) {
                newName = name.substring("fn ".length(), name.length());
                // map ODBC scalar functions to their native names
                if (Platform.namesEqual("UCASE", newName)) {
                    newName = "UPPER";
                } else if (Platform.namesEqual("LCASE", newName)) {
                    newName = "LOWER";
                } else if (Platform.namesEqual("TIMESTAMPADD", newName)) {
                    newName = "DATEADD";
                    // Changes the first entry of arguments in place, and that same list goes into
                    // the rebuilt FunctionCall below.
                    this.mapDatePartUnit(arguments);
                } else if (Platform.namesEqual("TIMESTAMPDIFF", newName)) {
                    newName = "DATEDIFF";
                    this.mapDatePartUnit(arguments);
                }
            }

            // The rebuilt call keeps the original qualifier and modifiers; only the name changes.
            if (!Platform.isNullOrEmpty(newName)) {
                node = new FunctionCall(newName, node.getQualifier(), arguments, ((FunctionCall) node).getModifiers());
            }
        }

        // The base rewrite runs in every case, on either the rebuilt node or the original one.
        return super.rewriteNode(node);
    }

    @Override
    protected Criterion rewriteCriterion(Criterion criterion) throws Exception {
        if (criterion instanceof Comparison) {
            // Unwrapping runs before the date rewrite, so a comparison stripped of its cast still
            // gets a chance at date-bound rewriting.
            if (this.config != null && this.config.getBoolean("EnablePowerBICriteriaModifier", false)) {
                criterion = unwrapTimeCast((Comparison) criterion);
            }
            criterion = this.rewriteDateComparison((Comparison) criterion);
        }
        return super.rewriteCriterion(criterion);
    }

    /**
     * Each side that resolves to a date function is swapped for its start or end literal, chosen
     * so the period is covered. Only SMALLER, BIGGER and EQUAL are handled. Any other operator, or
     * no side resolving, returns the comparison unchanged.
     */
    protected Criterion rewriteDateComparison(Comparison comparison) throws Exception {
        ComparisonOperator operator = comparison.getOperator();
        Expression left = comparison.getLeft();
        Expression right = comparison.getRight();
        Literal firstBound = null;
        Literal secondBound = null;
        boolean leftIsDate = false;
        boolean rightIsDate = false;
        Criterion result = null;
        if (operator == ComparisonOperator.SMALLER) {
            if (left instanceof FunctionCall) {
                DateFunction leftDate = DateFunctionResolver.resolve((FunctionCall) left, this.config);
                if (leftDate != null) {
                    firstBound = leftDate.getEndValue();
                    leftIsDate = true;
                }
            }

            if (right instanceof FunctionCall) {
                DateFunction rightDate = DateFunctionResolver.resolve((FunctionCall) right, this.config);
                if (rightDate != null) {
                    secondBound = rightDate.getStartValue();
                    rightIsDate = true;
                }
            }

            // For "period < x", everything in the period lies before x when end <= x, so the
            // operator becomes SMALLER_EQUAL. A date on the right only uses its start and keeps
            // SMALLER.
            if (leftIsDate && !rightIsDate) {
                result = new Comparison(firstBound, ComparisonOperator.SMALLER_EQUAL, comparison.getModifier(), right, comparison.getOptions());
            } else if (!leftIsDate && rightIsDate) {
                result = new Comparison(left, operator, comparison.getModifier(), secondBound, comparison.getOptions());
            } else if (leftIsDate && rightIsDate) {
                result = new Comparison(firstBound, ComparisonOperator.SMALLER_EQUAL, comparison.getModifier(), secondBound, comparison.getOptions());
            }
        } else if (operator == ComparisonOperator.BIGGER) {
            if (left instanceof FunctionCall) {
                DateFunction leftDate = DateFunctionResolver.resolve((FunctionCall) left, this.config);
                if (leftDate != null) {
                    firstBound = leftDate.getStartValue();
                    leftIsDate = true;
                }
            }

            if (right instanceof FunctionCall) {
                DateFunction rightDate = DateFunctionResolver.resolve((FunctionCall) right, this.config);
                if (rightDate != null) {
                    secondBound = rightDate.getEndValue();
                    rightIsDate = true;
                }
            }

            // For "period > x", the start is compared with the original operator. A date on the
            // right needs x >= its end, hence BIGGER_EQUAL.
            if (leftIsDate && !rightIsDate) {
                result = new Comparison(firstBound, operator, comparison.getModifier(), right, comparison.getOptions());
            } else if (!leftIsDate && rightIsDate) {
                result = new Comparison(left, ComparisonOperator.BIGGER_EQUAL, comparison.getModifier(), secondBound, comparison.getOptions());
            } else if (leftIsDate && rightIsDate) {
                result = new Comparison(firstBound, ComparisonOperator.BIGGER_EQUAL, comparison.getModifier(), secondBound, comparison.getOptions());
            }
        } else if (operator == ComparisonOperator.EQUAL) {
            if (left instanceof FunctionCall) {
                DateFunction leftDate = DateFunctionResolver.resolve((FunctionCall) left, this.config);
                if (leftDate != null) {
                    firstBound = leftDate.getStartValue();
                    secondBound = leftDate.getEndValue();
                    leftIsDate = true;
                }
            }

            if (right instanceof FunctionCall) {
                DateFunction rightDate = DateFunctionResolver.resolve((FunctionCall) right, this.config);
                if (rightDate != null) {
                    // If both sides resolve, these values replace the left side's bounds, but that
                    // case throws below anyway.
                    firstBound = rightDate.getStartValue();
                    secondBound = rightDate.getEndValue();
                    rightIsDate = true;
                }
            }

            // Equality with a period becomes the half-open range x >= start AND x < end. For
            // example, if a function resolves to start S and end E, "col = f" yields "col >= S AND
            // col < E".
            if (leftIsDate && !rightIsDate) {
                Comparison lowerBound = new Comparison(right, ComparisonOperator.BIGGER_EQUAL, comparison.getModifier(), firstBound, comparison.getOptions());
                Comparison upperBound = new Comparison(right, ComparisonOperator.SMALLER, comparison.getModifier(), secondBound, comparison.getOptions());
                result = new CompoundCriterion(lowerBound, LogicalOperator.And, upperBound);
            } else if (!leftIsDate && rightIsDate) {
                Comparison lowerBound = new Comparison(left, ComparisonOperator.BIGGER_EQUAL, comparison.getModifier(), firstBound, comparison.getOptions());
                Comparison upperBound = new Comparison(left, ComparisonOperator.SMALLER, comparison.getModifier(), secondBound, comparison.getOptions());
                result = new CompoundCriterion(lowerBound, LogicalOperator.And, upperBound);
            } else if (leftIsDate && rightIsDate) {
                // A period cannot be equated with another period through bounds, so the case is
                // rejected instead of being rewritten.
                throw new Exception(Messages.get("Equals is not supported in date literals."));
            }
        }

        return result != null ? result : comparison;
    }

    /**
     * Builds a fresh instance of the runtime subclass through its no-argument constructor; config
     * is not carried over, so the caller must set it again. A null argument gives null.
     */
    public static SynapseQueryRewriter copy(SynapseQueryRewriter rewriter) throws Exception {
        if(rewriter == null){
            return null;
        }
        return (SynapseQueryRewriter) rewriter.getClass().newInstance();
    }

    /**
     * Handles a comparison whose left side is CAST(expr, …) with a timestamp first argument type
     * and whose right side is a literal or value list. Constants of the form "1899-12-30 hh:mm:ss"
     * become CAST('hh:mm:ss', 'TIME') and are compared with expr directly.
     */
    private static Comparison unwrapTimeCast(Comparison filter) throws Exception {
        // when a column is compared against time constants, PowerBI may cast the column to datetime.
        // this is to unwrap the cast when possible and cast the constants to TIME instead.
        Expression left = filter.getLeft();
        Expression right = filter.getRight();
        if (left instanceof FunctionCall && Platform.namesEqual(CAST, ((FunctionCall)left).getName())
                && (right instanceof Literal || right instanceof ValueList)) {
            FunctionCall castFunc = (FunctionCall)left;
            // At least two arguments are required so the cast has both an operand and a target.
            if (castFunc.getArguments().size() >= 2) {
                boolean castsToTimestamp = TypeResolver.getArgumentTypes(castFunc)[0] == java.sql.Types.TIMESTAMP;
                if (castsToTimestamp) {
                    // for the cast to datetime, the constant will be inline as literal if single value or a value list if multiple
                    Expression casted = castFunc.getArguments().get(0);
                    Expression newConstant;
                    // substring(11) drops the eleven-character prefix "1899-12-30 ". For example,
                    // "1899-12-30 13:45:00" becomes "13:45:00", which is then cast to TIME.
                    if (right instanceof Literal && ((Literal) right).getValue().startsWith("1899-12-30 ")) {
                        NodeList params = new NodeList<>();
                        params.add(new Literal(ValueType.STRING, ((Literal) right).getValue().substring(11)));
                        params.add(new Literal(ValueType.STRING, "TIME"));
                        newConstant = new FunctionCall(CAST, params);
                    }
                    else if (right instanceof ValueList) {
                        ValueList rightVals = (ValueList)right;
                        Expression[] newVals = new Expression[rightVals.getValues().length];
                        // The list is converted all or nothing: the first value that is not such a
                        // literal returns the original filter, so mixed lists are never partly
                        // rewritten.
                        for (int i=0; i < rightVals.getValues().length; i++) {
                            Expression val = rightVals.getValues()[i];
                            if (val instanceof Literal && ((Literal)val).getValue().startsWith("1899-12-30 ")) {
                                NodeList params = new NodeList<>();
                                params.add(new Literal(ValueType.STRING, ((Literal) val).getValue().substring(11)));
                                params.add(new Literal(ValueType.STRING, "TIME"));
                                newVals[i] = new FunctionCall(CAST, params);
                            }
                            else {
                                return filter;
                            }
                        }
                        newConstant = new ValueList(newVals);
                    }
                    else {
                        return filter;
                    }

                    // The operator, modifier and options of the original comparison are kept; only
                    // the two sides are replaced.
                    return new Comparison(casted, filter.getOperator(), filter.getModifier(), newConstant, filter.getOptions());
                }
            }
        }
        // returns original if cannot unwrap
        return filter;
    }

    /**
     * Replaces a leading Identifier holding an SQL_TSI_* unit with a string literal naming the
     * native date part, for example SQL_TSI_DAY becomes 'day'. Unknown units and non-identifier
     * first arguments are left as they are.
     */
    private void mapDatePartUnit(NodeList<Expression> params) {
        if (params != null && params.size() > 0 && params.get(0) instanceof Identifier) {
            String dtPart = ((Identifier)params.get(0)).getName();
            String newPart = "";
            if (Platform.namesEqual(dtPart, TIMESTAMPADD_UNIT_FRAC_SECONDS)) {
                newPart = "millisecond";
            }
            else if (Platform.namesEqual(dtPart, TIMESTAMPADD_UNIT_SECONDS)) {
                newPart = "second";
            }
            else if (Platform.namesEqual(dtPart, TIMESTAMPADD_UNIT_MINUTES)) {
                newPart = "minute";
            }
            else if (Platform.namesEqual(dtPart, TIMESTAMPADD_UNIT_HOURS)) {
                newPart = "hour";
            }
            else if (Platform.namesEqual(dtPart, TIMESTAMPADD_UNIT_DAYS)) {
                newPart = "day";
            }
            else if (Platform.namesEqual(dtPart, TIMESTAMPADD_UNIT_WEEKS)) {
                newPart = "week";
            }
            else if (Platform.namesEqual(dtPart, TIMESTAMPADD_UNIT_MONTHS)) {
                newPart = "month";
            }
            else if (Platform.namesEqual(dtPart, TIMESTAMPADD_UNIT_QUARTERS)) {
                newPart = "quarter";
            }
            else if (Platform.namesEqual(dtPart, TIMESTAMPADD_UNIT_YEARS)) {
                newPart = "year";
            }
            // newPart stays empty when no unit matched, which leaves params untouched.
            if (!Platform.isNullOrEmpty(newPart)) {
                params.set(0, new Literal(ValueType.STRING, newPart));
            }
        }
    }

    /**
     * Unit names are matched through Platform.namesEqual, not with String.equals.
     */
    private static final String CAST = "CAST";
    private static final String TIMESTAMPADD_UNIT_YEARS = "SQL_TSI_YEAR";
    private static final String TIMESTAMPADD_UNIT_QUARTERS = "SQL_TSI_QUARTER";
    private static final String TIMESTAMPADD_UNIT_MONTHS = "SQL_TSI_MONTH";
    private static final String TIMESTAMPADD_UNIT_WEEKS = "SQL_TSI_WEEK";
    private static final String TIMESTAMPADD_UNIT_DAYS = "SQL_TSI_DAY";
    private static final String TIMESTAMPADD_UNIT_HOURS = "SQL_TSI_HOUR";
    private static final String TIMESTAMPADD_UNIT_MINUTES = "SQL_TSI_MINUTE";
    private static final String TIMESTAMPADD_UNIT_SECONDS = "SQL_TSI_SECOND";
    private static final String TIMESTAMPADD_UNIT_FRAC_SECONDS = "SQL_TSI_FRAC_SECOND";
}
