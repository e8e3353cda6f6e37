/*
 * Shows the notification center and keeps the window's index panel filled with license
 * notifications. scheduleNotifications starts a daemon timer that runs a RefreshTimerTask for this
 * notifier shortly after start and then once a day. updateNotificationArea rebuilds the panel's
 * license notices from the current edition, version and license. checkEmailVerification adds an
 * email-verification notice when that notice has not been dismissed and the stored license is not
 * verified. All of these work on appWindow.indexPanel.
 */
package app.eldanex.gui;

import java.time.Duration;
import java.time.temporal.ChronoUnit;
import java.util.Timer;

import org.pmw.tinylog.Logger;

import t3.common.license.NotificationUpdater;
import t3.common.license.LicenseStatus;
import t3.common.license.LicenseStorage;
import t3.common.license.StoredLicense;
import t3.eldanex.gui.notifications.NotificationFactory;
import t3.eldanex.gui.notifications.NotificationType;
import app.utils.PermissionChecker;
import t3.utils.settings.AppSettings;
import t3.utils.swt.NotificationCenterDialog;

/**
 * Shows legacy license notifications of the app window and schedules their periodic updates.
 */
final class LicenseNotifier {
    /** The main application window, used for accessing panels and checks.*/
    private final AppWindow appWindow;

    /** A timer for scheduling periodic notification tasks related to the legacy license.*/
    private Timer notificationTimer;

    LicenseNotifier(AppWindow appWindow) {
        this.appWindow = appWindow;
    }

    void showDialog() {
        new NotificationCenterDialog(AppWindow.getShell(), this.appWindow.indexPanel).open();
    }

    void scheduleNotifications() {
        // An earlier timer is cancelled first, so calling this again replaces the schedule instead
        // of adding a second one.
        if (this.notificationTimer != null) {
            this.notificationTimer.cancel();
        }
        if (this.appWindow.indexPanel != null) {
            // A daemon timer does not keep the JVM running after the window closes.
            this.notificationTimer =
                    new Timer(
                            "LegacyLicenseManager: Notifications",
                            true); // daemon
            // The first run is after 1,000 ms, and later runs follow every 86,400,000 ms (one day)
            // at a fixed rate.
            this.notificationTimer.scheduleAtFixedRate(
                    new RefreshTimerTask(this),
                    Duration.of(1, ChronoUnit.SECONDS).toMillis(),
                    Duration.of(1, ChronoUnit.DAYS).toMillis());
        }
    }

    void updateNotificationArea() {
        try {
            new NotificationUpdater(
                    PermissionChecker.getEdition(),
                    PermissionChecker.getVersion(),
                    PermissionChecker.getCurrentLicense())
                            .update(this.appWindow.indexPanel);
        } catch (Throwable exception) {
            // Any failure, errors included, is logged and not passed on to the caller.
            Logger.error(exception, "Failed to update the notification area.");
        }
    }

    void checkEmailVerification() {
        if (!AppSettings.getInstance().getDismissedNotifications()
                .containsKey(NotificationType.TEAM_SHARING_EMAIL_VERIFICATION)) {
            StoredLicense license =
                    LicenseStorage.getInstance().loadLicense();
            // A missing license, like a verified one, adds no notice.
            if (license == null || license.getStatus() == LicenseStatus.VERIFIED) {
                return;
            }
            this.appWindow.indexPanel.addNotification(NotificationFactory.createEmailVerification());
        }
    }
}
