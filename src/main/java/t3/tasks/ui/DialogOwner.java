package t3.tasks.ui;

/**
 * What the context menu of the tasks list acts on: the selected task (open, schedule, reveal,
 * open its folder, stop its run), its file (save to disk, run now) and the list (refresh).
 */
final class DialogOwner {

    /** The selected task in the list. */
    interface Panel {
        void stop();

        void showTask();

        void showPanel();

        void show();

        void navigate();
    }

    /** The selected task's file and run. */
    interface Controller {
        void save();

        void execute();
    }

    final Panel panel;
    final Controller controller;
    /**
     * The action on the whole list rather than on the selected task.
     */
    final Runnable action;

    /**
     * All three are kept as given, without null checks.
     */
    DialogOwner(Panel panel, Controller controller, Runnable action) {
        this.panel = panel;
        this.controller = controller;
        this.action = action;
    }
}
