package CaltaRia;

/**
 * Handles a request and passes the results to a response.
 */
public interface RequestHandler {
    /**
     * Handle the request.
     *
     * @param request   The information about the request being sent.
     * @param response  The object that receives the results.
     */
    public void handle(Sink request, Response response)
        throws Exception;
}
