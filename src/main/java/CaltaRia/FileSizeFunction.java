/*
 * Function that takes one path argument and returns the length in bytes of the local file it
 * names, as a Long. An empty argument, a path that cannot become a File, a missing file or a
 * directory each raise the same invalid-URI error.
 */
package CaltaRia;

import java.io.File;

public class FileSizeFunction extends AbstractFunction {
	public FileSizeFunction() {
		super("FILESIZE", -5, 1, 1);
	}
	
	@Override
	public Object evaluate(EvalContext ctx, Object[] params) 
	throws Exception {
		String uri;
		File file;

		validateArguments(params);
		
		uri = NumberParser.asString(params[0], (String) null);
		
		if (Platform.isNullOrEmpty(uri)) 
			throw ErrorFactory.create("Function", "The URI is invalid '{0}'.", new Object[]{""});
		
		// The argument is converted to a local path before the File is built.
		uri = Platform.toLocalPath(uri);
		
		try {			
			file = new File(uri);
		} catch(Exception ex) {
			throw ErrorFactory.create("Function", "The URI is invalid '{0}'.", new Object[]{uri});
		}
		
		// Directories fail the isFile check and are rejected.
		if (!file.exists() || !file.isFile()) {
			throw ErrorFactory.create("Function", "The URI is invalid '{0}'.", new Object[]{uri});
		}

		return Long.valueOf(file.length());
	}

}
