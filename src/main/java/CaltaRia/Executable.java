/*
 * Lets a keyword class implement whichever method name it was written with: each group of defaults
 * calls the next name around a ring, so a call to any name reaches the one the class overrides. A
 * group in which no name is overridden keeps calling around its ring, so a keyword used through a
 * group must override one of its names. attachElse ends the child chain doing nothing, so a
 * keyword that ignores its children need not override any of them.
 */
package CaltaRia;

/**
 * One keyword of a parsed script. Each keyword class overrides the names it was written with;
 * the other names lead to those (run: execute, render, execute2, processRequest; child:
 * addNode ... attachElse; code: generate, write, compile, writeCode).
 */
public interface Executable
{
	String getName();

	default void execute(ScriptContext context) throws ExecException { render(context); }
	default void render(ScriptContext context) throws ExecException { execute2(context); }
	default void execute2(ScriptContext context) throws ExecException { processRequest(context); }
	default void processRequest(ScriptContext context) throws ExecException { execute(context); }

	/** Tells the keyword of a child element, after the child's keyword is made. */
	default void addNode(ScriptNode child) throws ExecException { addChild(child); }
	default void addChild(ScriptNode child) throws ExecException { attachHandler(child); }
	default void attachHandler(ScriptNode child) throws ExecException { setElseBlock(child); }
	default void setElseBlock(ScriptNode child) throws ExecException { registerChild(child); }
	default void registerChild(ScriptNode child) throws ExecException { attachElse(child); }
	default void attachElse(ScriptNode child) throws ExecException { }

	/**
	 * This method and writeCode join the code ring through casts, so the writer passed in must be
	 * both a Generator and a Generatable.
	 */
	default void generate(Generatable writer) throws ExecException { generate((Generator) writer); }
	default void generate(Generator writer) throws ExecException { write(writer); }
	default void write(Generator writer) throws ExecException { compile(writer); }
	default void compile(Generator writer) throws ExecException { writeCode(writer); }
	default void writeCode(Generator writer) throws ExecException { generate((Generatable) writer); }
}
