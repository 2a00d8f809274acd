/*
 * Represents a finally tag in a parsed script. Construction checks that its parent is a call,
 * block, template or script element. Rendering runs each child's executable in order between the
 * context's enter and leave calls. Writing emits either a code block followed by the children or
 * just the element name.
 */
package CaltaRia;

import java.util.Enumeration;

public class FinallyElement implements Executable
{
	static final KeywordTable TAG = new KeywordTable("finally", "rsb:finally", "api:finally", "arc:finally");
    private String tagName = null;
	private ScriptNode element;

    public FinallyElement(ScriptNode node) throws ScriptParseException {
        this.element = node;
        this.tagName = FinallyElement.TAG.resolve(this.element);
        
        // A parent is required because the allowed-parent check below reads its name.
        Checks.checkNotNull(this.element.getParent());
        // Any parent outside the four accepted tag sets fails parsing at construction, before
        // anything is rendered.
        if (!CallKeyword.CALL_NAMES.contains(this.element.getParent().getName()) && 
        		!BlockElement.TAG.contains(this.element.getParent().getName()) && 
        		!TemplateRenderer.TAG.contains(this.element.getParent().getName()) && 
        		!ScriptOperation.scriptTags.contains(this.element.getParent().getName())) {
            throw new ScriptParseException(getName(), String.valueOf(this.getName()) + " is not allowed as a child of " + this.element.getParent().getQualifiedName() + ".", this.element);
        }
    }
    
    @Override
    public void render(final ScriptContext ctx) throws FeedException {
        ctx.setPosition(this.element.position);
        ctx.enter(this);
        try 
        {
        	Enumeration elements = this.element.getChildren().elements();
        	while (elements.hasMoreElements()) 
        	{
        		Executable exec = (Executable) ((ScriptNode)elements.nextElement()).executable;
                // Child nodes without an executable are skipped.
                if (exec != null) {
                    exec.render(ctx);
                }
            }
        } 
        catch (FeedException ex) 
        {
            // Errors are reported to the context and then rethrown. Because leave sits in the
            // finally block, every enter is still matched by a leave.
            ctx.onError(this, ex);
            throw ex;
        } 
        finally 
        {
            ctx.leave(this);
        }
    }
    
    @Override
    public String getName() 
    {
        return this.tagName;
    }
    
    @Override
    public void write(final Generator generator) throws FeedException 
    {
        // Only a CodeWriter receives the children; any other generator gets the element name
        // alone.
        if (generator instanceof CodeWriter) 
        {
            this.writeChildren((CodeWriter)generator);
        } 
        else 
        {
            generator.writeElement(this.getName());
        }
    }
    
    void writeChildren(final CodeWriter writer) throws FeedException 
    {
        // The block header is written and closed first, and the children follow as separate
        // writes.
        writer.beginBlock(this.getName()).end();
        final Enumeration elements = this.element.getChildren().elements();
        while (elements.hasMoreElements()) {
            final Executable exec = (Executable) ((ScriptNode)elements.nextElement()).executable;
            if (exec != null) {
                exec.write(writer);
            }
        }
    }
}
