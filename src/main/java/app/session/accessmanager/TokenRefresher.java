/*
 * Keeps the session's OIDC tokens fresh in the background. startAutoRefresh schedules
 * refreshIfNeeded on one daemon thread. Each run reads the token from SessionManager and refreshes
 * only when RefreshWindow reports it due or when 15 minutes have passed since the last attempt.
 * The refresh token goes to ConnectionService.loginWithToken. On success the new tokens go to both
 * SessionManager and TokenStore. A disabled-user error triggers logout. A shutdown hook registered
 * in the constructor saves the current tokens and then stops the executor.
 */
package app.session.accessmanager;

import java.time.Duration;
import java.time.Instant;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.lang3.StringUtils;
import org.pmw.tinylog.Logger;

import t3.common.oidc.Either;
import t3.common.oidc.Left;
import t3.common.oidc.OidcTokens;
import t3.common.auth.oidc.model.AuthError;
import t3.common.auth.oidc.model.ErrorCode;
import app.session.AccessManager;
import app.session.ConnectionService;
import app.session.SessionManager;
import app.session.RefreshWindow;
import app.utils.PermissionChecker;

public class TokenRefresher {

    /**
     * Static and shared with stop; it makes startAutoRefresh a no-op until stop resets it.
     */
    private final static AtomicBoolean running = new AtomicBoolean(false);
    private final static TokenRefresher INSTANCE = new TokenRefresher();
    public static final int REFRESH_THRESHOLD_MINUTES = 15;
    private final ConnectionService authClient;
    private final ScheduledExecutorService executor;
    private ScheduledFuture refreshTask;
    /**
     * Read and written only on the executor thread after start, apart from the reset in
     * startAutoRefresh.
     */
    private Instant lastRefreshTime = Instant.now();

    public static TokenRefresher getInstance() {
        return INSTANCE;
    }

    private TokenRefresher() {
        this.authClient = new ConnectionService();
        // A daemon thread, so a pending refresh never keeps the JVM alive; shutdown cleanup relies
        // on the hook below instead.
        this.executor = Executors.newSingleThreadScheduledExecutor(runnable -> {
            Thread thread = new Thread(runnable);
            thread.setDaemon(true);
            thread.setName("Acme::" + TokenRefresher.class.getSimpleName());
            return thread;
        });

        // The hook saves the tokens before shutting down the executor. It then waits up to 5
        // seconds for a running refresh before forcing interruption.
        PermissionChecker.addShutdownHook(() -> {
            saveTokensOnShutdown();
            try {
                executor.shutdown();
                if (!executor.awaitTermination(5, TimeUnit.SECONDS))
                    executor.shutdownNow();
            } catch (InterruptedException ignored) {

            }
        });
    }

    public void startAutoRefresh(Duration period) {
        if (!running.compareAndSet(false, true)) {
            return;
        }

        // Resets the clock so the 15-minute threshold counts from this start rather than from
        // construction.
        lastRefreshTime = Instant.now();
        // An initial delay of 0 runs the first check at once. With a fixed delay, the next run
        // starts one period after the previous run ends, including any wait of up to a minute in
        // future.get.
        refreshTask = this.executor.scheduleWithFixedDelay(
                this::refreshIfNeeded,
                0,
                period.toMillis(),
                TimeUnit.MILLISECONDS
        );
    }

    /**
     * cancel(true) interrupts a run in progress; clearing the flag lets startAutoRefresh schedule
     * again.
     */
    public void stop() {
        if (refreshTask != null) {
            refreshTask.cancel(true);
        }
        running.set(false);
    }

    private void refreshIfNeeded() {
        try {
            // Lets a run that was interrupted by stop or shutdownNow exit before touching the
            // session.
            if (Thread.currentThread().isInterrupted()) {
                return;
            }

            OidcTokens currentToken = SessionManager.getInstance().getToken();
            if (currentToken == null)
                return;

            RefreshWindow unifiedToken = RefreshWindow.fromToken(currentToken);
            if (unifiedToken == null)
                return;

            Duration timeSinceLastRefresh = Duration.between(lastRefreshTime, Instant.now());

            boolean tokenExpired = RefreshWindow.isRefreshDue(unifiedToken);
            // toMinutes truncates, so an elapsed 14 minutes 59 seconds gives 14 and does not pass
            // the threshold.
            boolean refreshThresholdPassed = timeSinceLastRefresh.toMinutes() >= REFRESH_THRESHOLD_MINUTES;
            if (!(tokenExpired || refreshThresholdPassed))
                return;

            String refreshToken = currentToken.getRefreshToken();
            if (StringUtils.isBlank(refreshToken))
                return;

            Logger.warn("Initiating access token refresh");
            // Exceptions and the one-minute timeout are both turned into a Left result, so
            // handleRefreshResult sees failures as values rather than thrown errors.
            CompletableFuture<Either<AuthError, OidcTokens>> future = this.authClient.loginWithToken(refreshToken)
                    .exceptionally(throwable -> new Left<>(new AuthError(throwable.getMessage())))
                    .completeOnTimeout(new Left<>(new AuthError("Failed to refresh access token: operation timed out after 1 minute")), 1, TimeUnit.MINUTES);

            // This blocks the scheduler thread. The time is updated even after a Left result, so a
            // failed attempt is retried only when the token becomes due or another 15 minutes
            // pass. If get throws, the catch below skips this update.
            handleRefreshResult(future.get());
            lastRefreshTime = Instant.now();

        } catch (Exception e) {
            Logger.error(e);
        }
    }

    private void handleRefreshResult(Either<AuthError, OidcTokens> either) {
        if (either.isLeft()) {
            AuthError authError = either.getLeft();

            // Only DISABLED_USER forces logout; every error, including that one, is then logged.
            if (authError.getCode() == ErrorCode.DISABLED_USER) {
                Logger.warn("User account is deactivated");
                AccessManager.getInstance().logout();
            }

            Logger.error(authError.getMessage());
        } else {
            OidcTokens newToken = either.getRight();
            SessionManager.getInstance().setToken(newToken);
            TokenStore.getInstance().saveTokens(newToken);
        }
    }

    private void saveTokensOnShutdown() {
        try {
            OidcTokens currentToken = SessionManager.getInstance().getToken();
            if (currentToken != null) {
                TokenStore.getInstance().saveTokens(currentToken);
                Logger.error("Tokens saved on shutdown");
            }
        } catch (Exception e) {
            Logger.error("Failed to save tokens on shutdown: " + e);
        }
    }
}
