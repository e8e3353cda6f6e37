/*
 * Process-wide owner of at most one McpHttpServer, exposing its lifecycle as observable state. On
 * application startup it queues syncWithSetting, which starts or stops the server depending on
 * whether the MCP server is available. start reads the port from settings, moves state through
 * STARTING to RUNNING or ERROR, and registers a one-time shutdown hook; stop moves through
 * STOPPING to STOPPED. State and error changes fire property changes named by the two constants,
 * mutations run under the manager's lock, and reads use volatile fields.
 */
package t3.mcp.server;

import java.beans.PropertyChangeSupport;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.pmw.tinylog.Logger;

import eldanex.gui.chatGPT.AiHelperUtils;
import app.utils.BackgroundTask;
import app.utils.PermissionChecker;
import t3.utils.settings.AppSettings;
import t3.utils.config.settings.observe.ObservableManager;

public final class McpServerManager implements ObservableManager {

    /**
     * Property names that listeners receive for state and error changes.
     */
    public static final String STATUS_PROPERTY = "status";
    public static final String ERROR_PROPERTY = "error";

    private static final McpServerManager INSTANCE = new McpServerManager();
    /**
     * One thread, so lifecycle tasks submitted here run one at a time in submission order.
     */
    private static final ExecutorService lifecycleExecutor =
            Executors.newSingleThreadExecutor(BackgroundTask.threadFactory("mcp-lifecycle"));

    private final PropertyChangeSupport changeSupport = new PropertyChangeSupport(this);
    /**
     * Ensures the shutdown hook is registered once, however many times start succeeds.
     */
    private final AtomicBoolean shutdownHookRegistered = new AtomicBoolean(false);

    /**
     * Volatile so the unlocked getters and start's fast path see the latest server.
     */
    private volatile McpHttpServer server;
    private volatile McpServerState state = McpServerState.STOPPED;
    private volatile String lastError;

    private McpServerManager() {
        // The startup callback only submits syncWithSetting, so the start or stop runs on the
        // lifecycle thread, not the caller's.
        PermissionChecker.getLifecycle().onStartup(() -> lifecycleExecutor.execute(this::syncWithSetting));
    }

    private void syncWithSetting() {
        if (AiHelperUtils.isMcpServerAvailable()) {
            start();
        } else {
            stop();
        }
    }

    public static McpServerManager getInstance() {
        return INSTANCE;
    }

    @Override
    public PropertyChangeSupport getPropertyChangeSupport() {
        return changeSupport;
    }

    public McpServerState getState() {
        return state;
    }

    public String getLastError() {
        return lastError;
    }

    /**
     * Returns -1 unless a server exists and is running.
     */
    public int getPort() {
        McpHttpServer snap = server;
        if (snap != null && snap.isRunning()) {
            return snap.getConfig().getPort();
        }
        return -1;
    }

    public boolean start() {
        // Lock-free fast path; the check is repeated under the lock in case another thread started
        // a server meanwhile.
        McpHttpServer srv = server;
        if (srv != null && srv.isRunning()) {
            return true;
        }

        synchronized (this) {
            McpHttpServer existing = server;
            if (existing != null && existing.isRunning()) {
                return true;
            }

            // STARTING is fired before the previous error is cleared.
            setState(McpServerState.STARTING);
            clearLastError();

            try {
                // The port is read on each start, so restart picks up a changed setting.
                int port = AppSettings.getInstance().getMcpPort();
                McpServerConfig config = McpServerConfig.forPort(port);
                server = new McpHttpServer(config);
                server.start();
                registerShutdownHook();

                setState(McpServerState.RUNNING);
                Logger.info("MCP Server started by McpServerManager");
                return true;
            } catch (Exception e) {
                // Reset so isRunning, getUrl and getConfig report no server after a failed start.
                server = null;
                // Falls back to the exception's simple class name when it has no message.
                setLastError(e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName());
                setState(McpServerState.ERROR);
                Logger.error(e, "Failed to start MCP server");
                // Returns false instead of throwing; callers see the ERROR state and lastError.
                return false;
            }
        }
    }

    public synchronized void stop() {
        McpHttpServer srv = server;
        // With no running server this returns without firing events, so an ERROR state left by a
        // failed start stays.
        if (srv == null || !srv.isRunning()) {
            return;
        }

        setState(McpServerState.STOPPING);
        try {
            srv.stop();
            Logger.info("MCP Server stopped by McpServerManager");
        } catch (Exception e) {
            Logger.error(e, "Error while stopping MCP Server");
        } finally {
            // Runs even if stopping threw, so the manager always ends in STOPPED with no server.
            server = null;
            setState(McpServerState.STOPPED);
        }
    }

    public synchronized void restart() {
        // Both calls take the same lock, which Java lets this thread take again.
        stop();
        start();
    }

    public boolean isRunning() {
        return server != null && server.isRunning();
    }

    public String getUrl() {
        McpHttpServer srv = server;
        // Null when no server exists; a failed start leaves none.
        if (srv == null) return null;
        return srv.getConfig().getUrl();
    }

    public McpServerConfig getConfig() {
        McpHttpServer srv = server;
        if (srv == null) return null;
        return srv.getConfig();
    }

    private void registerShutdownHook() {
        if (shutdownHookRegistered.compareAndSet(false, true)) {
            // The hook stops the server when the application shuts down.
            PermissionChecker.onShutdown(() -> {
                Logger.info("Shutting down DataDesk MCP infrastructure...");
                stop();
            });
        }
    }

    private void setState(McpServerState newState) {
        McpServerState old = state;
        state = newState;
        firePropertyChange(STATUS_PROPERTY, old, newState);
    }

    private void setLastError(String error) {
        String old = lastError;
        lastError = error;
        firePropertyChange(ERROR_PROPERTY, old, error);
    }

    /**
     * Fires an error change only when an error was actually set.
     */
    private void clearLastError() {
        String old = lastError;
        lastError = null;
        if (old != null) {
            firePropertyChange(ERROR_PROPERTY, old, null);
        }
    }
}
