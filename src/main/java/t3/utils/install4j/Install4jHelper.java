/*
 * Static wrappers over install4j's launcher, update, compiler-variable and splash-screen calls, so
 * callers can work with this package's own types. getPossibleUpdateEntry reads an update
 * descriptor, wraps the entry it offers, and turns install4j's cancel exception into this
 * package's UserCanceledException.
 */
package t3.utils.install4j;

import com.install4j.api.launcher.ApplicationLauncher;
import com.install4j.api.launcher.SplashScreen;
import com.install4j.api.launcher.Variables;
import com.install4j.api.update.ApplicationDisplayMode;
import com.install4j.api.update.UpdateChecker;

import java.io.IOException;
import java.util.List;

import app.utils.Marker;

public class Install4jHelper implements Marker {

    public static void launchApplication(String applicationId, String[] args, boolean checkExisting, Callback callback) throws IOException {
        ApplicationLauncher.launchApplication(applicationId, args, checkExisting, callback);
    }

    public static void executeScheduledUpdate(List updateDescriptorEntries, boolean restart, Runnable restartRunnable) {
        UpdateChecker.executeScheduledUpdate(updateDescriptorEntries, restart, restartRunnable);
    }

    /**
     * Reads an install4j compiler variable by name; install4j's IOException passes through to the
     * caller.
     */
    public static String getCompilerVariable(String var) throws IOException {
        return Variables.getCompilerVariable(var);
    }

    public static boolean isUpdateScheduled() {
        return UpdateChecker.isUpdateScheduled();
    }

    /**
     * Returns null when the descriptor offers no possible update entry; an IOException is rethrown
     * unchanged.
     */
    public static UpdateDescriptorEntry getPossibleUpdateEntry(String updateDescriptorLocation) throws IOException, UserCanceledException {
        try {
            // The descriptor is fetched in UNATTENDED display mode, so no update dialog is shown.
            com.install4j.api.update.UpdateDescriptorEntry possibleUpdateEntry = UpdateChecker.getUpdateDescriptor(updateDescriptorLocation, ApplicationDisplayMode.UNATTENDED).getPossibleUpdateEntry();
            return possibleUpdateEntry == null ? null : new UpdateDescriptorEntry(possibleUpdateEntry);
        } catch (com.install4j.api.context.UserCanceledException e) {
            throw new UserCanceledException(e);
        } catch (IOException e) {
            throw e;
        }
    }

    /**
     * A splash-screen ConnectionException is swallowed, so the caller never sees that failure.
     */
    public static void hideSplashScreen() {
        try {
            SplashScreen.hide();
        } catch (SplashScreen.ConnectionException e) {
            // ignored
        }
    }
}
