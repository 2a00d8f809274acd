/*
 * Reads a prefix token from a SQL token stream, and an optional suffix introduced by @; the suffix
 * defaults to %.
 */
package CaltaRia;

final class PrefixConfig { 
    private String prefix;
    private String suffix = "%";
    private final SqlParser tokenizer;

    public PrefixConfig(SqlParser tokenizer) { 
        this.tokenizer = tokenizer;
    }
    
    public String getPrefix() {
        return this.prefix;
    }
    
    public String getSuffix() {
        return this.suffix;
    }
    
    public void parse() throws Exception { 
        this.prefix = this.tokenizer.next().text; 
        // For the tokens abc @ x, the prefix is abc and the suffix is x. Without @, peek leaves
        // the next token unread. getPrefix returns null until parse has run.
        if(this.tokenizer.peek().is("@")) { 
            this.tokenizer.next();
            this.suffix = this.tokenizer.next().text;
        }
    }
}
