/*
 * Runs authentication and ping commands on a ShellSession. The constructor wires the session's
 * idle and finish callbacks to its own BrowserAuthHandler, so a browser sign-in started through
 * authenticateWithCallbacks can be shown and later closed. authenticate sends an AuthScripts
 * script either raw or, with SSH enabled, through execute with the handler's callbacks, and
 * authenticateLocked wraps it in CallbackServer.LOCK. Exceptions come back as a ShellOutput with
 * the exception message and the session's current status instead of being thrown.
 */
package t3.utils.shell;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.pmw.tinylog.Logger;

import t3.common.oidc.OidcRedirectSettings;
import t3.common.auth.oidc.callback.CallbackServer;
import app.utils.ElementCallback;
import app.utils.connman.AuthMechanism;
import app.utils.connman.ConnectionSettings;
import t3.utils.text.Escapers;

public class ShellAuthenticator {

    private final ShellSession shellHost;
    private final BrowserAuthHandler browserHandler = new BrowserAuthHandler();

    public ShellAuthenticator(ShellSession shellHost) {
        this.shellHost = shellHost;
        this.shellHost.setOnIdle(browserHandler.promptHandler());
        this.shellHost.setOnFinish(browserHandler.cancelHandler());
    }

    public static String buildUseCommand(String database) {
        return "use " + Escapers.JAVASCRIPT.escape(database);
    }

    public static boolean needsOidcInteraction(ConnectionSettings config) {
        // True only for OIDC with at least one of the two shared flags set.
        return config.getAuthMechanism() == AuthMechanism.OIDC
                && (config.isSharedFlagR() || config.isSharedFlagQ());
    }

    public static boolean isOidc(ConnectionSettings config) {
        return config.getAuthMechanism() == AuthMechanism.OIDC;
    }

    /**
     * Whether the shell takes its credentials from the connection it starts with: OIDC, whose
     * sign-in the shell runs itself, so the shell is started with the server's URI.
     */
    public static boolean hasCredentials(ConnectionSettings config) {
        return isOidc(config);
    }

    public ShellOutput pingShell() {
        try {
            // Fetches shell status but not the environment.
            ShellCommand command = new ShellCommand("db.runCommand(\"ping\")", true, false);
            return shellHost.run(command);
        } catch (Exception e) {
            Logger.error(e);
            return new ShellOutput(e.getMessage(), shellHost.getStatus());
        }
    }

    public ShellOutput authenticateLocked(ConnectionSettings connectionSettings) {
        try {
            final ShellOutput result;
            // Waits up to one minute; if the lock is not obtained no script is sent and the reply
            // names the redirect port from OidcRedirectSettings.
            if (CallbackServer.LOCK.tryLock(1, TimeUnit.MINUTES)) {
                result = authenticate(connectionSettings);

                CallbackServer.LOCK.unlock();
            } else {
                result = new ShellOutput("Unable to run authentication - port " +
                        OidcRedirectSettings.getInstance().getPort() + " is currently locked.",
                        shellHost.getStatus());
            }

            return result;
        } catch (Exception e) {
            Logger.error(e);
            ShellOutput shellOutput = new ShellOutput(e.getMessage(), shellHost.getStatus());
            CallbackServer.LOCK.unlock();
            return shellOutput;
        }
    }

    public ShellOutput authenticateWithCallbacks(ConnectionSettings connectionSettings) {
        try {
            // Set before the command runs, since promptHandler passes it to the device-code
            // window.
            browserHandler.setAuthDatabase(connectionSettings.getAuthDatabase());
            Consumer<String> dataConsumer = browserHandler.outputCollector();
            BooleanSupplier cancelSupplier = browserHandler.cancelSupplier();
            ElementCallback errorCallback = browserHandler.errorHandler();
            String authScript = AuthScripts.buildAuthScript(connectionSettings);
            ShellCommand command = new ShellCommand(authScript, true, false);
            return shellHost.execute(command, dataConsumer, cancelSupplier, errorCallback);
        } catch (Exception e) {
            Logger.error(e);
            return new ShellOutput(e.getMessage(), shellHost.getStatus());
        }
    }

    ShellOutput authenticate(ConnectionSettings connectionSettings) {
        // Only SSH connections get the collecting callbacks; others send the script through
        // runCommandRaw.
        if (connectionSettings.getSshSettings().isEnabled()) {
            return authenticateWithCallbacks(connectionSettings);
        } else {
            String authScript = AuthScripts.buildAuthScript(connectionSettings);
            return shellHost.runCommandRaw(authScript);
        }
    }
}
