package t3.mcp.server;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.OptionalLong;

import org.pmw.tinylog.Logger;

/**
 * Rejects requests whose Host or Origin header is not a loopback name (DNS rebinding guard) with
 * 403, before they reach the MCP transport. Rejections are logged at most once per throttle
 * interval, with the number of rejections not logged since.
 */
final class OriginRateLimitFilter implements Filter {

    private final OriginValidator validator;
    private final RequestThrottle logThrottle;

    OriginRateLimitFilter(OriginValidator validator, RequestThrottle logThrottle) {
        this.validator = validator;
        this.logThrottle = logThrottle;
    }

    @Override
    public void doFilter(ServletRequest req, ServletResponse resp, FilterChain chain)
            throws IOException, ServletException {
        // The casts assume an HTTP servlet container; a plain ServletRequest would fail with
        // ClassCastException.
        HttpServletRequest request = (HttpServletRequest) req;
        // Every value of each header is passed, so repeated Host or Origin headers are all
        // checked.
        Optional<ValidationError> error = validator.validate(headers(request, "Host"), headers(request, "Origin"));
        // Accepted requests go straight down the chain and never touch the log throttle.
        if (error.isEmpty()) {
            chain.doFilter(req, resp);
            return;
        }

        // Present only when this rejection may be logged. It then holds how many rejections were
        // dropped since the last log line. The 403 is sent either way.
        OptionalLong suppressed = logThrottle.tryAcquireSuppressedCount();
        if (suppressed.isPresent()) {
            Logger.warn("MCP request rejected ({}): {} {} ({} similar rejections not logged)",
                    error.get(), request.getMethod(), request.getRequestURI(), suppressed.getAsLong());
        }
        ((HttpServletResponse) resp).sendError(HttpServletResponse.SC_FORBIDDEN, "Forbidden");
    }

    /**
     * Collections.list copies the header enumeration into a list in header order.
     */
    private static List<String> headers(HttpServletRequest request, String name) {
        return Collections.list(request.getHeaders(name));
    }
}
