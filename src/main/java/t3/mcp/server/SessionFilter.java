/*
 * Limits the MCP endpoint to one client session at a time through a single slot, activeSessionId,
 * which is null when free, PENDING_SENTINEL while an initialize runs, or the bound session id. A
 * POST without a session header claims the slot, runs the chain with a SessionCapturingResponse,
 * then binds the captured id or frees the slot. Requests with a session id go through only when it
 * matches the bound one. Counts of active requests and open GET streams (kept with
 * AsyncStreamListener) stop a new initialize from evicting a busy session. A successful DELETE or
 * the end of an async stream frees the slot, and rejected requests get a 503 JSON-RPC error.
 */
package t3.mcp.server;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import jakarta.servlet.DispatcherType;
import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.FilterConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.pmw.tinylog.Logger;

final class SessionFilter implements Filter {

    private static final String SESSION_HEADER = "mcp-session-id";

    private static final String BUSY_MESSAGE =
            "DataDesk MCP server is already connected to another client. "
            + "Close the other client (e.g. exit its terminal) and try again.";

    /**
     * Fixed fallback body used if the mapper fails to serialize the error envelope.
     */
    private static final String BUSY_JSON =
            "{\"jsonrpc\":\"2.0\",\"id\":null,\"error\":{\"code\":-32000,\"message\":\""
            + BUSY_MESSAGE + "\"}}";

    // Marks the slot as claimed while an initialize request runs and its session id is not yet known.
    static final Object PENDING_SENTINEL = new Object();

    // Timeout set on the async context of GET event streams.
    private static final long ASYNC_TIMEOUT_MS = 15_000;

    /**
     * Every slot change uses compareAndSet, so concurrent claims, binds and releases cannot
     * overwrite each other.
     */
    final AtomicReference<Object> activeSessionId = new AtomicReference<>(null);

    /**
     * Requests carrying a session id that are inside the filter right now.
     */
    final AtomicInteger activeRequests = new AtomicInteger(0);

    /**
     * Number of open async GET streams; a session with open streams is not
     * evicted by a new initialize.
     */
    final AtomicInteger openAsyncStreams = new AtomicInteger(0);

    private final ObjectMapper mapper;

    SessionFilter(ObjectMapper mapper) {
        this.mapper = mapper;
    }

    @Override
    public void init(FilterConfig filterConfig) {
        // No-op.
    }

    @Override
    public void destroy() {
        // no-op.
    }

    @Override
    public void doFilter(ServletRequest req, ServletResponse resp, FilterChain chain)
            throws IOException, ServletException {

        HttpServletRequest request = (HttpServletRequest) req;

        // Only REQUEST dispatches are tracked; other dispatches pass through.
        if (request.getDispatcherType() != DispatcherType.REQUEST) {
            chain.doFilter(req, resp);
            return;
        }

        HttpServletResponse response = (HttpServletResponse) resp;

        String sessionId = request.getHeader(SESSION_HEADER);
        // A blank header counts as absent and is handled like a request with no session.
        if (sessionId == null || sessionId.isBlank()) {
            handlePost(request, response, chain);
        } else {
            handleSessionRequest(request, response, chain);
        }
    }

    private void handlePost(HttpServletRequest request,
                            HttpServletResponse response,
                            FilterChain chain) throws IOException, ServletException {

        // A GET or other non-POST without a session id reaches the transport without claiming the
        // slot.
        if (!isPost(request)) {
            // Requests without a session id that are not POSTs pass through unchanged.
            chain.doFilter(request, response);
            return;
        }

        handleInitialize(request, response, chain);
    }

    private void handleInitialize(HttpServletRequest request,
                                  HttpServletResponse response,
                                  FilterChain chain) throws IOException, ServletException {

        if (!tryClaimSlot()) {
            // Another client holds the slot or is still initializing.
            Logger.info("Rejected MCP initialize: slot held; activeRequests={} openAsyncStreams={} current={}",
                    activeRequests.get(), openAsyncStreams.get(), activeSessionId.get());
            // The chain is not invoked; the client gets the busy error.
            writeBusyResponse(response);
            return;
        }

        SessionCapturingResponse wrapped = new SessionCapturingResponse(response);
        try {
            chain.doFilter(request, wrapped);
        } finally {
            finishInitialize(wrapped);
        }
    }

    private void finishInitialize(SessionCapturingResponse wrapped) {
        String capturedId = wrapped.getCapturedSessionId();
        // Needs a 2xx status and a captured id: a 400 response with no session header frees the
        // slot.
        boolean success = isSuccessStatus(wrapped.getStatus()) && capturedId != null;
        if (success) {
            // Binds only if the slot still holds the pending marker this request set.
            if (activeSessionId.compareAndSet(PENDING_SENTINEL, capturedId)) {
                Logger.info("MCP session bound: {}", capturedId);
            } else {
                // The slot no longer holds the pending sentinel.
                Logger.warn("Could not promote captured session id; slot changed mid-handshake: captured={}", capturedId);
            }
        } else {
            // Failed initialize or no session id: release the pending slot.
            activeSessionId.compareAndSet(PENDING_SENTINEL, null);
        }
    }

    private void handleSessionRequest(HttpServletRequest request,
                                      HttpServletResponse response,
                                      FilterChain chain) throws IOException, ServletException {

        String sessionId = request.getHeader(SESSION_HEADER);
        // Counted for the whole request, including the chain and the stream bookkeeping, and
        // decremented in the outer finally, so a request in progress blocks eviction.
        activeRequests.incrementAndGet();
        try {
            Object current = activeSessionId.get();
            // A slot still pending, or holding a different id, makes this session unknown: header
            // "abc" against a bound "abc" proceeds, while against "xyz" it does not.
            if (current == PENDING_SENTINEL || !sessionId.equals(current)) {
                handleUnknownSession(request, response, chain);
                return;
            }

            try {
                chain.doFilter(request, response);
            } finally {
                // Runs after the chain even when it throws.
                finishStreamRequest(request, response);
            }
        } finally {
            activeRequests.decrementAndGet();
        }
    }

    private void handleUnknownSession(HttpServletRequest request,
                                      HttpServletResponse response,
                                      FilterChain chain) throws IOException, ServletException {
        // DELETE requests for an unknown session still reach the transport.
        if (isDelete(request)) {
            chain.doFilter(request, response);
            return;
        }
        // With a free slot the request goes on to the transport, which answers it.
        if (activeSessionId.get() == null) {
            chain.doFilter(request, response);
            return;
        }
        Logger.info("Rejected request with unknown session id: {}", request.getHeader(SESSION_HEADER));
        // Any other id while a session is bound gets the busy error.
        writeBusyResponse(response);
    }

    private void finishStreamRequest(HttpServletRequest request,
                                     HttpServletResponse response) {

        if (isDelete(request)) {
            // Only a 2xx DELETE for the bound session frees the slot.
            handleDelete(request, response);
        } else if (isGetStream(request)) {
            String sessionId = request.getHeader(SESSION_HEADER);
            // Counted only when the GET left async processing started; AsyncStreamListener lowers
            // the count on complete, timeout or error.
            int nowOpen = openAsyncStreams.incrementAndGet();
            // After 15 seconds the timeout fires the listener, which releases the count.
            request.getAsyncContext().setTimeout(ASYNC_TIMEOUT_MS);
            request.getAsyncContext().addListener(new AsyncStreamListener(this, sessionId));
            Logger.debug("Attached async listener: method=GET session={} openAsyncStreams={}",
                    sessionId, nowOpen);
        }
    }

    private void handleDelete(HttpServletRequest request, HttpServletResponse response) {
        String sessionId = request.getHeader(SESSION_HEADER);
        if (isSuccessStatus(response.getStatus()) && activeSessionId.compareAndSet(sessionId, null)) {
            Logger.info("MCP session released via DELETE: {}", sessionId);
        }
    }

    private static boolean isSuccessStatus(int status) {
        return status >= 200 && status < 300;
    }

    private static boolean isPost(HttpServletRequest request) {
        return "POST".equalsIgnoreCase(request.getMethod());
    }

    private static boolean isDelete(HttpServletRequest request) {
        return "DELETE".equalsIgnoreCase(request.getMethod());
    }

    private static boolean isGetStream(HttpServletRequest request) {
        return "GET".equalsIgnoreCase(request.getMethod()) && request.isAsyncStarted();
    }

    /**
     * Claims the slot for an initialize: a free slot takes the pending marker, and a pending slot
     * refuses. A bound session with active requests or open streams refuses; an idle bound session
     * is evicted. A lost compareAndSet race also refuses.
     */
    private boolean tryClaimSlot() {

        Object current = activeSessionId.get();
        if (current == null) {
            return activeSessionId.compareAndSet(null, PENDING_SENTINEL);
        }

        // Another client is mid-handshake.
        if (current == PENDING_SENTINEL) {
            return false;
        }

        // A session with active requests or open streams is not evicted.
        if (activeRequests.get() > 0 || openAsyncStreams.get() > 0) {
            return false;
        }

        if (activeSessionId.compareAndSet(current, PENDING_SENTINEL)) {
            Logger.info("MCP session evicted: no active work on {}", current);
            return true;
        }
        return false;
    }

    private void writeBusyResponse(HttpServletResponse response) throws IOException {
        // 503 Service Unavailable, with the JSON-RPC body below.
        response.setStatus(HttpServletResponse.SC_SERVICE_UNAVAILABLE);
        response.setContentType("application/json; charset=utf-8");
        String body = busyBody();
        // Flushed at once so the client sees the error without waiting for the request to end.
        response.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        response.getOutputStream().flush();
    }

    private String busyBody() {
        try {
            ObjectNode error = mapper.createObjectNode();
            error.put("code", -32000);
            error.put("message", BUSY_MESSAGE);
            ObjectNode envelope = mapper.createObjectNode();
            envelope.put("jsonrpc", "2.0");
            // The id is null because the rejected request's JSON-RPC id is never read.
            envelope.putNull("id");
            envelope.set("error", error);
            return mapper.writeValueAsString(envelope);
        } catch (JsonProcessingException e) {
            return BUSY_JSON;
        }
    }
}
