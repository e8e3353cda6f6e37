/*
 * Wraps an initialize response so SessionFilter can learn the mcp-session-id header the transport
 * sets. Writes still go to the real response. Reads of that header return the captured value, and
 * getCapturedSessionId gives it to the filter after the chain returns.
 */
package t3.mcp.server;

import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpServletResponseWrapper;

import java.util.Collection;
import java.util.Collections;

final class SessionCapturingResponse extends HttpServletResponseWrapper {

    private static final String SESSION_HEADER = "mcp-session-id";

    /**
     * Null until the header is set; the last setHeader or addHeader for the name wins.
     */
    private String capturedSessionId;

    SessionCapturingResponse(HttpServletResponse delegate) {
        super(delegate);
    }

    @Override
    public void setHeader(String name, String value) {
        // The header is passed through first, so the client still receives it.
        super.setHeader(name, value);
        if (SESSION_HEADER.equalsIgnoreCase(name)) {
            capturedSessionId = value;
        }
    }

    @Override
    public void addHeader(String name, String value) {
        super.addHeader(name, value);
        if (SESSION_HEADER.equalsIgnoreCase(name)) {
            capturedSessionId = value;
        }
    }

    @Override
    public String getHeader(String name) {
        // The name matches case-insensitively, and once captured, the value overrides whatever the
        // wrapped response reports.
        if (SESSION_HEADER.equalsIgnoreCase(name) && capturedSessionId != null) {
            return capturedSessionId;
        }
        return super.getHeader(name);
    }

    @Override
    public Collection<String> getHeaders(String name) {
        if (SESSION_HEADER.equalsIgnoreCase(name) && capturedSessionId != null) {
            return Collections.singletonList(capturedSessionId);
        }
        return super.getHeaders(name);
    }

    String getCapturedSessionId() {
        return capturedSessionId;
    }
}
