/*
 * Runs the save action at once, or, inside runDeferred, collapses any number of requests into one
 * save.
 */
package t3.eldanex.gui.chatGPT.context;

import java.util.Objects;

final class SaveDeferrer {

    private final Runnable saveAction;
    private int depth;
    private boolean saveRequested;

    SaveDeferrer(Runnable saveAction) {
        this.saveAction = Objects.requireNonNull(saveAction, "saveAction");
    }

    void requestSave() {
        if (depth > 0) {
            saveRequested = true;
            return;
        }
        saveAction.run();
    }

    // Saves requested while the action runs are postponed until the outermost call ends.
    void runDeferred(Runnable action) {
        Objects.requireNonNull(action, "action");
        depth++;
        try {
            action.run();
        } finally {
            depth--;
            // Running in finally makes a requested save happen even when the action throws. For
            // example, two nested calls with three requests produce one save, after the outer
            // call.
            flushPendingSave();
        }
    }

    private void flushPendingSave() {
        if (depth != 0) return;
        if (!saveRequested) return;

        saveRequested = false;
        saveAction.run();
    }
}
