/*
 * Raises a fault message under the fixed code soap:fault via FeedException.
 */
package CaltaRia;

/**
 * A SOAP fault in a response (SoapEnvelopeBuilder), as the error of the call.
 */
public class FaultException extends FeedException
{
	public FaultException(String message)
	{
		super("soap:fault", message);
	}
}
