/*
 * A loader hands the script its address query through resolve, then reads back the script's
 * descriptor for a run with fetchResult.
 */
package CaltaRia;

/**
 * A script resource a ResourceLoader runs: it takes the query of its address and tells the
 * descriptor (info) of its operation.
 */
public interface ExecutableResource extends Operation
{
	void resolve(String queryParams) throws ExecException;

	OperationHandler fetchResult(ScriptContext context) throws ExecException;
}
