package t3.utils.gui.connection;

import com.google.common.collect.Lists;

import java.util.List;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Shell;
import org.pmw.tinylog.Logger;

import app.utils.Feature;
import app.utils.PermissionChecker;

public final class UnsavedChangesPrompt2 {
    private UnsavedChangesPrompt2() {
    }

    /**
     * Same as promptSaveWithOptions, for content that is neither a query result nor a query.
     */
    public static SaveChoice promptSave(Shell shell, String title, String message, boolean enableDiscardAll) {
        return promptSaveWithOptions(shell, title, message, enableDiscardAll, false, false);
    }

    /**
     * The order of items is the order of the buttons, so the index the dialog returns maps
     * directly into items.
     */
    public static SaveChoice promptSaveWithOptions(Shell shell, String title, String message,
                                                   boolean enableDiscardAll, boolean isQueryResult, boolean isQuery) {
        // Query results offer a file save, plus a query or script save when saved queries are
        // enabled. Everything else offers plain Save.
        List<SaveChoice> items = Lists.newArrayList();
        if (!isQueryResult) {
            items.add(SaveChoice.SAVE);
        } else if (!PermissionChecker.isEnabled(Feature.SAVED_QUERIES_AND_HISTORY)) {
            items.add(SaveChoice.SAVE_AS_FILE);
        } else {
            items.add(isQuery ? SaveChoice.SAVE_AS_QUERY : SaveChoice.SAVE_AS_SCRIPT);
            items.add(SaveChoice.SAVE_AS_FILE);
        }

        int result;

        // With discard-all, Cancel is not the last button, so the raw dialog is used instead of
        // showChoice.
        if (enableDiscardAll) {
            items.add(SaveChoice.DISCARD);
            items.add(SaveChoice.CANCEL);
            items.add(SaveChoice.DISCARD_ALL);
            result = MessageDialogs.showRawChoice(shell, title, message,
                    MessageDialog.QUESTION,
                    items.stream().map(SaveChoice::getButtonText).toArray(String[]::new),
                    0);
        } else {
            items.add(SaveChoice.DISCARD);
            items.add(SaveChoice.CANCEL);// cancel should be the last button
            result = MessageDialogs.showChoice(shell, title, message,
                    MessageDialog.QUESTION,
                    items.stream().map(SaveChoice::getButtonText).toArray(String[]::new),
                    0);
        }

        // -1 means the dialog was closed without pressing a button, which counts as cancel.
        if (result == -1) {
            return SaveChoice.CANCEL;
        }

        // Any other index outside items is logged and also treated as cancel.
        if (result >= 0 && result < items.size()) {
            return items.get(result);
        } else {
            Logger.error("Unexpected value: " + result);
            return SaveChoice.CANCEL;
        }
    }
}
