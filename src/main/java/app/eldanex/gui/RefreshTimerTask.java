package app.eldanex.gui;

import java.util.TimerTask;

/**
 * Timer task that runs the owner's notification update.
 *
 */
class RefreshTimerTask extends TimerTask {

  final LicenseNotifier owner;

  RefreshTimerTask(LicenseNotifier owner) {
    this.owner = owner;
  }

  @Override
  public void run() {
    // Runs on the timer's thread, not on the SWT display thread.
    owner.updateNotificationArea();
  }
}
