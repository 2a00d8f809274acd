/*
 * Rebuilds the parameter list from the statement's own parameters, in statement order.
 * Placeholders copy value, direction and type from a supplied parameter found by name or by
 * position. Other parameters carry their literal value. The new list replaces parameters, and each
 * entry gets the configured source date format.
 */
package CaltaRia;

/**
 * Binds the statement's parameters to the supplied parameter list.
 */
class ParameterBinder extends ParameterizedCommand {
	@Override
	protected CommandMetadata createMeta() {
		return context.getStatement().getMetadata();
	}
	
	@Override
	protected void prepare() throws Exception {
		reset();
		super.prepare();
	}
	
	@Override
	protected void bindParameters() throws Exception {
		NameList names = null;
        ParameterList bound = new ParameterList();
        Parameter p;
        for (QueryParameter param : context.getStatement().getParameters()) {
            final String origPmName = param.getName();
            // A parameter with a null or empty name is reported by its raw name, both in errors
            // and in the bound entry.
            String pmName = Platform.isNullOrEmpty(origPmName) ? ((NamedQueryParameter)param).getRawName() : origPmName;
            String resolvedName = null;
            // Parameter names are fetched on the first loop pass and reused for the rest.
            if (names == null) {
                names = getParameterNames();
            }

            // Map the parameter to a named parameter
            if (param.isPlaceholder()) {
                String[] boundName = new String[1];
                // Name lookup is tried first, then position; binding also fails if the resolved
                // name is null or empty.
                if ((!tryBindByName(param, boundName)) && (!tryBindByIndex(param, names, boundName)) || Platform.isNullOrEmpty(boundName[0])) {
                    throw Errors.create("CommandException", "Unable to bind the parameter: {0}.", new Object[] { pmName });
                }
                
                resolvedName = boundName[0];
                Parameter orig = ParameterLookup.find(parameters, resolvedName);
                p = new Parameter(pmName, orig.getValue(), orig.getDirection(), orig.getType());
            } else {
                ValueHolder literalValue = param.getLiteral() == null ? null : param.getLiteral().getValue();
                // A NULL-typed literal is bound as Java null, the same as having no literal at
                // all.
                Object value = literalValue == null || literalValue.getType() == ValueType.NULL ? null : literalValue.getObject();
                
    			// A leading @ is dropped so the bound name has the same form that lookups use.
    			if (pmName != null && pmName.startsWith("@"))
    				pmName = pmName.substring(1);
    			
                p = new Parameter(pmName, value);
            }
            
            p.setDateFormat(settings.getString(SettingKey.SourceDatetimeStringFormat, (String)null));
            bound.add(p);
        }
        
        parameters = bound;
	}
	
	private boolean tryBindByName(QueryParameter param, String[] boundNameOut) {
		Parameter found = null;
		String pmName = param.getName();
		if (Platform.isNullOrEmpty(pmName)) {
			return false;
		}
        if (pmName.startsWith("@")) {
        	pmName = pmName.substring(1);
        }
		found = ParameterLookup.find(parameters, pmName);
		if (found == null) return false;
		boundNameOut[0] = pmName;
		return found != null;
	}
	
	private boolean tryBindByIndex(QueryParameter param, NameList names, String[] boundNameOut) throws ExecException {
    	String pmName = ((NamedQueryParameter)param).getRawName();
    	if (pmName.startsWith("@")) {
        	pmName = pmName.substring(1);
        }
    	Parameter found = ParameterLookup.find(parameters, pmName);
        if (found == null) {
        	// Search for a positional parameter.
        	int index = -1;
        	if (pmName.length() > 0) {
        		char c = pmName.charAt(0);
        		// A raw name starting with a digit 1-9 is treated as a 1-based position, so '2'
        		// maps to the second entry of names. A position past the end leaves the name
        		// unchanged, so the second lookup repeats the first.
        		if (c >= '1' && c <= '9') {
        			try {
        				// A name such as '2a' fails to parse and keeps index at -1, so no
        				// positional mapping happens.
        				index = Integer.parseInt(pmName);
        			} catch (Exception e) {
        			}
        			if (index != -1) {
        				if ((index - 1) < names.size()) {
        					pmName = names.getName(index - 1);
        				}
        			}
        		}
        	}
            found = ParameterLookup.find(parameters, pmName);
        }
        
        if (found == null) return false;
		boundNameOut[0] = pmName;
		return found != null;
	}
}
