/*
 * Timer task that, on each run, asks its tab to refresh, passing false.
 */
package app.eldanex.gui;

import java.util.TimerTask;

class AutoRefreshTask extends TimerTask {

    final RefreshableTab owner;

    AutoRefreshTask(RefreshableTab owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        this.owner.refresh(false);
    }
}
