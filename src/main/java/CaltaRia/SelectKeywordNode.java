/*
 * Implements a template select keyword. It evaluates one key string, runs every child case whose
 * CaseKeyword matches it, and runs the attached else branch when none matched. The key comes from
 * exactly one of two attributes: value, an expression, or attr, an item attribute reference.
 * Through a CodeWriter it can also compile itself to Java that calls RSBSelectKeyWord.Exec and
 * then the cases' generated code.
 */
package CaltaRia;

import java.util.Enumeration;

public class SelectKeywordNode
	implements Executable, Named
{
    static final EnumType KEYWORD = new EnumType("select", "rsb:select", "api:select", "arc:select", "switch");
    private String keywordName = null;
    private TemplateExpression valueExpr;
    private TemplateExpression attrExpr;
    /**
     * Set by attachElse; null when the select has no else branch.
     */
    private ElseKeyword elseNode;
    private ScriptNode element;

    public SelectKeywordNode(ScriptNode templateElement)
            throws ParseException
    {
        this.element = templateElement;
        this.keywordName = KEYWORD.getKeyword(this.element);

        int count = 0;
        for (Enumeration e = this.element.attributes.elements(); e.hasMoreElements(); )
        {
            Attribute attribute = (Attribute) e.nextElement();
            String key = attribute.getName();
            String value = attribute.getValue();
            if (key.equalsIgnoreCase("value"))
            {
                this.valueExpr = new TemplateExpression(value, this.element);
            }
            else if (key.equalsIgnoreCase("attr"))
            {
                this.attrExpr = new TemplateExpression(value, this.element);
            }
            else
            {
                // Only value and attr are accepted, compared ignoring case.
                throw new ParseException(getName(), "Unknown attribute " + key + ".", this.element);
            }
            count++;
        }

        // Exactly one of value and attr must be present, or parsing fails.
        if ((this.valueExpr == null) && (this.attrExpr == null)) {
            throw new ParseException(getName(), "The parameter value OR attr must be specified for " + getName() + ".", this.element);
        }

        if ((this.valueExpr != null) && (this.attrExpr != null)) {
            throw new ParseException(getName(), "Both value OR attr cannot be specified for " + getName() + ".", this.element);
        }
    }

    @Override
    public void execute(ScriptContext context)
            throws ExecException
    {
        boolean foundMatch = false;
        // enterKeyword is balanced by exitKeyword in finally, whatever the outcome.
        context.setLineNumber(this.element.lineNumber);
        context.enterKeyword(this);
        try
        {
            String value = evaluateKey(this, context);
            try
            {
                if (value != null)
                {
                    // The loop does not stop at a match, so every matching case runs in order; a
                    // null key skips all cases.
                    for (Enumeration ee = this.element.getChildren().elements(); ee.hasMoreElements(); )
                    {
                        ScriptNode curCase = (ScriptNode) ee.nextElement();
                        if ((curCase.keywordHandler instanceof CaseKeyword))
                        {
                            CaseKeyword caseKeyword = (CaseKeyword) curCase.keywordHandler;
                            if (caseKeyword.matches(value, context)) {
                                try
                                {
                                    // An IterationException ends only that case, and finally still
                                    // counts it as a match.
                                    caseKeyword.execute(context);
                                }
                                catch (IterationException ignored) {}finally
                                {
                                    foundMatch = true;
                                }
                            }
                        }
                    }
                }
                // Runs only when no case matched. A BreakException from a case, caught just below,
                // ends the select and skips this step.
                if ((!foundMatch) && (this.elseNode != null)) {
                    this.elseNode.execute(context);
                }
            }
            catch (BreakException ignored) {}
        }
        catch (ExecException e)
        {
            // Errors are reported to the context and still passed up to the caller.
            context.handleError(this, e);
            throw e;
        }
        finally
        {
            context.exitKeyword(this);
        }
    }

    public static String evaluateKey(SelectKeywordNode keyword, ScriptContext context)
            throws ExecException
    {
        String value = null;
        String key;
        if (keyword.valueExpr != null)
        {
            value = keyword.valueExpr.evaluate(context);
        }
        else
        {
            key = keyword.attrExpr.evaluate(context);
            // With a dot, the part before it names the item and the rest names the attribute, so
            // "user.id" reads attribute id of item user. Without a dot, pos is -1, so substring(0)
            // is the whole key, read from the current item.
            int pos = key.indexOf('.');
            if (pos != -1) {
                value = context.getItem(key.substring(0, pos)).getAttribute(key.substring(pos + 1));
            } else {
                value = context.getCurrentItem().getAttribute(key.substring(pos + 1));
            }
        }
        return value;
    }

    @Override
    public void attachElse(ScriptNode node)
    {
        if ((node.keywordHandler instanceof ElseKeyword))
        {
            // Removed from the children and kept separately, so it runs only through the no-match
            // check.
            this.element.removeChild(node);
            this.elseNode = ((ElseKeyword) node.keywordHandler);
        }
    }

    @Override
    public String getName()
    {
        return this.keywordName;
    }

    /**
     * Builds without a ScriptNode, so element stays null and generateJava skips line info and case
     * output.
     */
    public SelectKeywordNode(String name, String value, String attr)
            throws ParseException
    {
        this.keywordName = name;
        if (value != null) {
            this.valueExpr = new TemplateExpression(value, null);
        }
        if (attr != null) {
            this.attrExpr = new TemplateExpression(attr, null);
        }
    }

    @Override
    public void generate(Generatable generatable)
            throws ExecException
    {
        // Only a CodeWriter gets full Java code; other targets just receive the keyword name.
        if ((generatable instanceof CodeWriter)) {
            generateJava((CodeWriter) generatable);
        } else {
            generatable.writeKeyword(getName());
        }
    }

    private void generateJava(CodeWriter code)
            throws ExecException
    {
        if (this.element != null) {
            code.writeLineInfo(this.element).newLine();
        }

        // foundMatch is declared only when there is an else branch; otherwise each case is given
        // null.
        String foundMatch = null;
        if (this.elseNode != null)
        {
            foundMatch = code.newVariable("foundMatch");
            code.appendFormat("boolean {0} = false", new String[]{foundMatch}).endStatement();
        }
        String matchStr = code.newVariable("matchStr");
        // The generated code gets its key from RSBSelectKeyWord.Exec, given this keyword's name,
        // both expressions and the context.
        code.append("String ").append(matchStr).append(" = RSBSelectKeyWord.Exec(");
        code.appendArguments("RSBSelectKeyWord", getName(), this.valueExpr, this.attrExpr).append(", ");
        code.appendContext().append(")").endStatement();

        code.appendFormat("if ({0} != null) ", new String[]{matchStr }).append("{").newLine().indent();
        if (this.element != null)
        for (Enumeration ee = this.element.getChildren().elements(); ee.hasMoreElements(); )
        {
            ScriptNode curCase = (ScriptNode) ee.nextElement();
            if ((curCase.keywordHandler instanceof CaseKeyword))
            {
                CaseKeyword caseKeyword = (CaseKeyword) curCase.keywordHandler;
                // Each case writes its own test against matchStr and receives the foundMatch
                // variable name.
                caseKeyword.generateCase(code, matchStr, foundMatch);
            }
        }
        code.outdent().append("}").newLine();
        if (this.elseNode != null)
        {
            code.appendFormat("if (!{0}) ", new String[]{foundMatch}).append("{").newLine().indent();
            this.elseNode.generate(code);
            code.outdent().append("}").newLine();
        }
    }
}
