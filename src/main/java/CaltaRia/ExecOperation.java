/*
 * Turns a script file into a tree of ScriptNode elements, then into keyword objects, and runs or
 * generates them. parse reads the file, scans it for keyword tags, builds nodes with their
 * attributes and text runs, then makeKeywords gives each node its keyword and tells that keyword
 * of each child. Only the top-level nodes are kept; execute and generate walk them in order, and
 * getCache and getHandler look among them for the script keyword. nodes starts empty, so parse
 * must run before execute does anything.
 */
package CaltaRia;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Vector;

/**
 * A script: its text parsed into elements, each keyword element ("rsb:call", "api:enum"...) made
 * into its keyword class by the keyword's name table, the text between them into TextNode. Run,
 * it runs the top elements in order.
 */
public class ExecOperation implements Resource, Template
{
	private static final String[] PREFIXES = { "rsb:", "api:", "arc:" };

	/**
	 * Set by parse from a top-level info block; a later block replaces an earlier one, and a
	 * script with none leaves it as it was.
	 */
	public OperationHandler handler = null;
	private String path;
	private String baseDir;
	/**
	 * The top-level ScriptNode elements of the last successful parse.
	 */
	private Vector nodes = new Vector();

	public ExecOperation(String path)
	{
		this(path, null);
	}

	public ExecOperation(String path, String baseDir)
	{
		this.path = path;
		this.baseDir = baseDir;
	}

	public String getName() { return path; }

	private File file()
	{
		// A relative path resolves against baseDir: with baseDir "scripts", "a.rsb" becomes
		// scripts/a.rsb, while an absolute path is used unchanged.
		return baseDir == null || new File(path).isAbsolute() ? new File(path) : new File(baseDir, path);
	}

	/**
	 * A null path is tested first, because File would throw on a null name.
	 */
	public boolean exists() { return path != null && file().isFile(); }

	/** Reads and parses the script file. */
	public void parse() throws ExecException
	{
		String text;
		try {
			// The whole file is read at once and decoded as UTF-8; a read failure becomes an error
			// coded rsb:parse that keeps the I/O cause.
			text = new String(Files.readAllBytes(file().toPath()), "UTF-8");
		} catch (IOException e) {
			throw new FeedException("rsb:parse", "Could not read the script " + path + ": " + e.getMessage(), e);
		}
		// The script's own folder becomes the working directory, so relative names inside the
		// script resolve next to the file.
		parse(file().getAbsoluteFile().getParent(), null, text, null, null);
	}

	public void load(String style, String code, String fileName, Object arg1, Object arg2) throws ExecException
	{
		// Only fileName is used: it replaces the path, and the script is read from it, resolved
		// against baseDir as usual.
		this.path = fileName;
		parse();
	}

	public void compile() throws ExecException { parse(); }

	/**
	 * Parses the script text; workDir is the folder relative names resolve against.
	 */
	public void parse(String workDir, Object style, String text, Object arg1, Object arg2) throws ExecException
	{
		// Every node of this parse shares this one record of file name and working directory.
		ScriptNode.Source source = new ScriptNode.Source();
		source.fileName = path;
		source.workingDirectory = workDir;
		source.pathText = path;
		Vector top = new Vector();
		// current is the innermost open element; null means top level, where new nodes go into
		// top.
		ScriptNode current = null;
		int line = 1;
		int pos = 0;
		StringBuilder textPart = new StringBuilder();
		// The line where the pending text run began, so a text node reports its first line and not
		// the line where it ended.
		int textLine = 1;
		while (pos < text.length()) {
			// Anything that is not a keyword tag, an HTML tag such as <b> included, is copied into
			// the text run one character at a time.
			int tagLen = keywordTagAt(text, pos);
			if (tagLen < 0) {
				char c = text.charAt(pos++);
				if (textPart.length() == 0) {
					textLine = line;
				}
				textPart.append(c);
				if (c == '\n') {
					line++;
				}
				continue;
			}
			// A tag ends the pending text run, which becomes a #text node under the current
			// element before the tag is handled.
			addText(textPart, current, top, source, textLine);
			// The tag runs to the first > after it; if there is none, the parse fails at the tag's
			// line.
			int end = text.indexOf('>', pos);
			if (end < 0) {
				throw new ParseException("rsb:parse", "The tag is not closed with >.", new ScriptNode(text.substring(pos + 1, pos + tagLen), null, source, line));
			}
			String tag = text.substring(pos, end + 1);
			boolean closing = tag.startsWith("</");
			boolean empty = tag.endsWith("/>");
			// For "<rsb:call a='1'/>" tagLen is 9 and the name is chars 1 to 9, "rsb:call"; for
			// "</rsb:call>" tagLen is 10 and the name is chars 2 to 10.
			String name = tag.substring(closing ? 2 : 1, closing ? 2 + tagLen - 2 : tagLen);
			if (closing) {
				// A closing tag must match the innermost open element, compared without case, so
				// </rsb:CALL> closes <rsb:call>.
				if (current == null || !current.getName().equalsIgnoreCase(name)) {
					throw new ParseException("rsb:parse", "</" + name + "> does not close " + (current == null ? "any element" : "<" + current.getName() + ">") + ".", new ScriptNode(name, null, source, line));
				}
				// Returns to the enclosing element.
				current = current.getParent();
			} else {
				ScriptNode node = new ScriptNode(name, current, source, line);
				// The attribute text lies between the name and > or />: for "<rsb:set a='1'/>" it
				// is " a='1'".
				parseAttributes(tag.substring(tagLen, tag.length() - (empty ? 2 : 1)), node);
				// Only top-level elements are added to top; a nested element is given its parent
				// when it is constructed.
				if (current == null) {
					top.add(node);
				}
				// A self-closing tag opens nothing, so current stays where it was.
				if (!empty) {
					current = node;
				}
			}
			// Newlines inside the tag, such as between attributes, still advance the line count so
			// later nodes report the right line.
			for (int i = pos; i <= end; i++) {
				if (text.charAt(i) == '\n') {
					line++;
				}
			}
			pos = end + 1;
		}
		// Flushes any text after the last tag, such as a trailing newline.
		addText(textPart, current, top, source, textLine);
		// An element still open at the end of the text fails the parse, which is reported at that
		// element.
		if (current != null) {
			throw new ParseException("rsb:parse", "<" + current.getName() + "> is not closed.", current);
		}
		// Keywords are made only after the whole tree is read, because each keyword is told of
		// children that must already exist.
		for (int i = 0; i < top.size(); i++) {
			makeKeywords((ScriptNode) top.get(i));
			if (((ScriptNode) top.get(i)).content instanceof InfoNode) {
				// the info block describes the script to whoever lists it (StringUtil.setFileProperties)
				handler = ((InfoNode) ((ScriptNode) top.get(i)).content).getInfo();
			}
		}
		// nodes is replaced only when the parse succeeds, so a parse that throws leaves the
		// previous tree in place.
		this.nodes = top;
	}

	/**
	 * The length of "<p:name" or "</p:name" at pos when it starts a keyword tag, else -1. A name
	 * without a prefix is a keyword tag when a keyword table has it ("switch").
	 */
	private static int keywordTagAt(String text, int pos)
	{
		// Only a < can start a tag.
		if (text.charAt(pos) != '<') {
			return -1;
		}
		// After </ the name starts one character later, and the returned length includes the
		// slash.
		int start = pos + 1 < text.length() && text.charAt(pos + 1) == '/' ? pos + 2 : pos + 1;
		int end = start;
		// A name is letters, digits, _ and :, so "<rsb:call a=" stops at the space.
		while (end < text.length() && (Character.isLetterOrDigit(text.charAt(end)) || text.charAt(end) == '_' || text.charAt(end) == ':')) {
			end++;
		}
		String name = text.substring(start, end);
		for (int i = 0; i < PREFIXES.length; i++) {
			// Any name that starts with rsb:, api: or arc: in any case counts as a tag, known or
			// not, so an unknown name fails later in createKeyword; a bare "<rsb:" stays text.
			if (name.regionMatches(true, 0, PREFIXES[i], 0, 4) && name.length() > 4) {
				return end - pos;
			}
		}
		// An unprefixed name counts only when a keyword table lists it, so "<switch" can be a tag
		// while "<b>" stays text.
		return isKeyword(name) ? end - pos : -1;
	}

	private static void addText(StringBuilder textPart, ScriptNode parent, Vector top, ScriptNode.Source source, int line)
	{
		// An empty run makes no node, so two adjacent tags produce no text between them.
		if (textPart.length() == 0) {
			return;
		}
		ScriptNode node = new ScriptNode("#text", parent, source, line);
		node.text = textPart.toString();
		if (parent == null) {
			top.add(node);
		}
		// Cleared so the next run starts empty.
		textPart.setLength(0);
	}

	private static void parseAttributes(String text, ScriptNode node) throws ParseException
	{
		int i = 0;
		while (true) {
			while (i < text.length() && Character.isWhitespace(text.charAt(i))) {
				i++;
			}
			if (i >= text.length()) {
				return;
			}
			int eq = text.indexOf('=', i);
			// A quote must come right after =, so "a = '1'" (with a space after =), a bare a=1 and
			// an attribute with no value all fail.
			if (eq < 0 || eq + 1 >= text.length() || (text.charAt(eq + 1) != '"' && text.charAt(eq + 1) != '\'')) {
				throw new ParseException(node.getName(), "Attributes are written name=\"value\".", node);
			}
			// The value ends at the next quote of the same kind, so a double-quoted value may
			// contain ' and the reverse; that quote cannot appear inside it.
			int close = text.indexOf(text.charAt(eq + 1), eq + 2);
			if (close < 0) {
				throw new ParseException(node.getName(), "An attribute value is not closed.", node);
			}
			// The name is trimmed, but the value is kept exactly as written, spaces included.
			node.attributes.add(new XmlAttribute(text.substring(i, eq).trim(), text.substring(eq + 2, close)));
			i = close + 1;
		}
	}

	/** Makes the keyword of the node, then its children's, and tells it of each child. */
	private static void makeKeywords(ScriptNode node) throws ExecException
	{
		// The node's keyword is made first, then each child's whole subtree; only then is the
		// parent told of that child, so addNode always receives a finished child.
		Executable keyword = createKeyword(node);
		node.setKeyword(keyword);
		// Walks a copy of the child list, so changes to the node's own list made while the keyword
		// is told of its children do not shift the walk.
		Vector children = new Vector(node.getChildren());
		for (int i = 0; i < children.size(); i++) {
			ScriptNode child = (ScriptNode) children.get(i);
			makeKeywords(child);
			keyword.addNode(child);
		}
	}

	private static boolean isKeyword(String name)
	{
		// Must list the same tables as createKeyword, or an unprefixed name known only there would
		// be read as text.
		return EnumTag.ENUM_TYPE.contains(name) || SelectKeywordNode.KEYWORD.contains(name) || ScriptOperation.scriptTags.contains(name)
			|| CallKeyword.CALL_NAMES.contains(name) || RestrictKeyword.RESTRICT_DEF.contains(name) || FinallyElement.TAG.contains(name)
			|| CacheElement.CACHE_KIND.contains(name) || TemplateRenderer.KEYWORDS.contains(name)
			|| ExceptionHandler.TAG.contains(name) || InfoNode.TAG.contains(name) || CaseKeyword.TAG.contains(name)
			|| ElseKeyword.TAG.contains(name) || FirstHandler.TAG.contains(name) || LastHandler.TAG.contains(name)
			|| PushKeyword.TAG.contains(name) || BlockElement.TAG.contains(name);
	}

	private static Executable createKeyword(ScriptNode node) throws ExecException
	{
		String name = node.getName();
		// Text runs become TextNode; they are tested first because "#text" can never come from a
		// tag, since the tag scanner never reads "#" as part of a name.
		if ("#text".equals(name)) {
			return new TextNode(node);
		}
		// The first table that has the name decides the class, so the order of these tests matters
		// when a name appears in two tables.
		if (ScriptOperation.scriptTags.contains(name)) {
			return new ScriptOperation(node);
		}
		if (CallKeyword.CALL_NAMES.contains(name)) {
			return new CallKeyword(node);
		}
		if (RestrictKeyword.RESTRICT_DEF.contains(name)) {
			return new RestrictKeyword(node);
		}
		if (FinallyElement.TAG.contains(name)) {
			return new FinallyElement(node);
		}
		if (CacheElement.CACHE_KIND.contains(name)) {
			return new CacheElement(node);
		}
		if (TemplateRenderer.KEYWORDS.contains(name)) {
			return new TemplateRenderer(node);
		}
		if (ExceptionHandler.TAG.contains(name)) {
			return new ExceptionHandler(node);
		}
		if (InfoNode.TAG.contains(name)) {
			return new InfoNode(node);
		}
		if (EnumTag.ENUM_TYPE.contains(name)) {
			return new EnumTag(node);
		}
		if (SelectKeywordNode.KEYWORD.contains(name)) {
			return new SelectKeywordNode(node);
		}
		if (CaseKeyword.TAG.contains(name)) {
			return new CaseKeyword(node);
		}
		// A name in the else table makes an ElseNode.
		if (ElseKeyword.TAG.contains(name)) {
			return new ElseNode(node);
		}
		if (FirstHandler.TAG.contains(name)) {
			return new FirstHandler(node);
		}
		if (LastHandler.TAG.contains(name)) {
			return new LastHandler(node);
		}
		if (PushKeyword.TAG.contains(name)) {
			return new PushKeyword(node);
		}
		if (BlockElement.TAG.contains(name)) {
			return new BlockElement(node);
		}
		// Reached by a prefixed name that no table has.
		throw new ParseException(name, "Unknown keyword <" + name + ">.", node);
	}

	public Vector getNodes() { return nodes; }

	/** The script keyword at the top of the script, or null. */
	private ScriptOperation root()
	{
		// The first top-level script keyword wins; any text or other keywords before it are
		// skipped.
		for (int i = 0; i < nodes.size(); i++) {
			Object keyword = ((ScriptNode) nodes.get(i)).content;
			if (keyword instanceof ScriptOperation) {
				return (ScriptOperation) keyword;
			}
		}
		return null;
	}

	/**
	 * root is searched again on every call and is null when the script has no script keyword or
	 * has not been parsed.
	 */
	public CacheElement getCache() { return root() == null ? null : root().getCache(); }
	public OperationHandler getHandler() { return root() == null ? null : root().getInfo(); }

	/** Runs the top elements in order. */
	public void execute(ScriptContext context) throws ExecException
	{
		// Runs in document order; an exception from one element stops the rest.
		for (int i = 0; i < nodes.size(); i++) {
			((Executable) ((ScriptNode) nodes.get(i)).content).execute(context);
		}
	}

	public void run(ScriptContext context) throws ExecException { execute(context); }

	public void generate(Generator writer) throws ExecException
	{
		// Writes each top element's code in the same order that execute runs them.
		for (int i = 0; i < nodes.size(); i++) {
			((Executable) ((ScriptNode) nodes.get(i)).content).generate(writer);
		}
	}
}
