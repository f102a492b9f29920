/*
 * Wraps a request's existing response and failure handlers and installs itself in their place.
 * Each outcome goes first to the handler that was there before. The callback's onServerError then
 * runs only in the cases shown below. An IOException from the callback is logged at WARNING and
 * not rethrown, so callers always get the wrapped handler's own result.
 */
package app.network;

import app.common.Checks;
import app.http.FailureHandler;
import app.http.Request;
import app.http.Response;
import app.http.ResponseHandler;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

class ServerErrorHandler implements ResponseHandler, FailureHandler {
    static final Logger logger = Logger.getLogger(ServerErrorHandler.class.getName());

    private final ServerCallback callback;
    private final FailureHandler nextResponseHandler;
    private final ResponseHandler delegate;

    public ServerErrorHandler(ServerCallback callback, Request request) {
        // The previous handlers are read before this object replaces them, so delegate and
        // nextResponseHandler keep the handlers that were installed before this constructor ran.
        this.callback = Checks.requireNonNull(callback);
        nextResponseHandler = request.getFailureHandler();
        delegate = request.getResponseHandler();
        request.setResponseHandler(this);
        request.setFailureHandler(this);
    }

    @Override
    public boolean handleResponse(Request request, Response response, boolean handled) {
        // With no delegate the call is skipped and the result is false, so the callback below can
        // never fire for responses.
        boolean delegateHandled = delegate != null && delegate.handleResponse(request, response, handled);
        // Only 5xx responses are reported to the callback
        if (delegateHandled && handled && response.getStatusCode() / 100 == 5) {
            try {
                callback.onServerError();
            } catch (IOException e) {
                logger.log(Level.WARNING, "exception thrown while calling server callback", e);
            }
        }
        return delegateHandled;
    }

    @Override
    public boolean handleFailure(Request request, boolean failed) {
        // The incoming flag is only forwarded; the next handler's answer replaces it. With no next
        // handler the result is false and the callback is skipped.
        failed = nextResponseHandler != null && nextResponseHandler.handleFailure(request, failed);
        if (failed) {
            try {
                callback.onServerError();
            } catch (IOException e) {
                logger.log(Level.WARNING, "exception thrown while calling server callback", e);
            }
        }
        return failed;
    }
}
