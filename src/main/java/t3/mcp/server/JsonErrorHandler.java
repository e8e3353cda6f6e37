/*
 * Plugs into Jetty as the server error handler. It reads the response status and Jetty's
 * error-message request attribute and writes them as a small JSON object, completing the response
 * through the given callback.
 */
package t3.mcp.server;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Map;

import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.io.Content;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.server.handler.ErrorHandler;
import org.eclipse.jetty.util.Callback;

/**
 * Writes Jetty-generated error responses as a JSON body holding the status
 * and the error message instead of an HTML error page.
 */
class JsonErrorHandler extends ErrorHandler {

    private final ObjectMapper objectMapper;

    JsonErrorHandler(ObjectMapper objectMapper) {
        this.objectMapper = objectMapper;
    }

    @Override
    public boolean handle(Request request, Response response, Callback callback) {
        int status = response.getStatus();
        // Jetty stores the error text under this attribute, and it may be absent, which gives
        // null.
        String message = (String) request.getAttribute("org.eclipse.jetty.server.error_message");

        response.getHeaders().put(HttpHeader.CONTENT_TYPE, "application/json; charset=utf-8");
        // last=true ends the response, and the callback is completed when the write finishes;
        // returning true tells Jetty the error was handled here.
        Content.Sink.write(response, true, serializeError(status, message), callback);
        return true;
    }

    private String serializeError(int status, String message) {
        try {
            return objectMapper.writeValueAsString(
                    Map.of("status", status, "error", message != null ? message : ""));
        } catch (JsonProcessingException e) {
            // Fixed fallback body if Jackson cannot serialize the map.
            return "{\"status\":500,\"error\":\"\"}";
        }
    }
}
