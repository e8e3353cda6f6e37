/*
 * Asks the user what to do with unsaved work and returns the choice as an enum value. The three
 * prompt methods build a question, add a hint naming the close-tab-without-prompt shortcut when
 * one is bound, show a choice dialog, and map the pressed button's index back to a choice,
 * treating any unlisted index as cancel. promptSaveWithOptions instead builds a list of choices
 * first and returns the entry at the chosen index in that same list, so the button labels and the
 * returned values stay in step.
 */
package t3.utils.gui.connection;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Shell;
import org.pmw.tinylog.Logger;

import app.utils.DocumentMessages;
import app.utils.Feature;
import app.utils.PermissionChecker;
import t3.utils.actions.MenuAction;

/***
 * Prompts the user when the Workspace contains unsaved changes and a save operation is being requested.
 */
public class UnsavedChangesPrompt {

    /**
     * @return The user's choice: save to a named query, save to a file, not save, or cancel.
     */
    public static UnsavedChangesChoice promptSaveQuery(Shell parent, String objectType) {

        // Without the saved-queries feature, the prompt falls back to the file-only question with
        // no file name, so it reads The current file.
        if (!PermissionChecker.isAllowed(Feature.SAVED_QUERIES_AND_HISTORY)) {
            return promptSaveFile(parent, null);
        }

        UnsavedChangesChoice choice = null;
        int defaultOption = 0;
        StringBuilder message = new StringBuilder();
        message.append(String.format("The current %s contains unsaved changes.\n\n", objectType));
        message.append("Would you like to save the changes now?");

        // Index 0 is the default. The button order must match the switch below: 0 is query, 1 is
        // file, 2 is discard, and anything else is cancel.
        String[] buttons = new String[] { String.format("&Yes, save as %s", objectType), "&Yes, save as file", "&No, discard", IDialogConstants.CANCEL_LABEL };

        int userResponse = MessageDialogs.showChoice(parent, "Save Changes?", formatMessage(message.toString()), MessageDialog.QUESTION_WITH_CANCEL, buttons, defaultOption);

        switch (userResponse) {
            case 0:
                choice = UnsavedChangesChoice.SAVE_AS_QUERY;
                break;
            case 1:
                choice = UnsavedChangesChoice.SAVE_AS_FILE;
                break;
            case 2:
                choice = UnsavedChangesChoice.DO_NOT_SAVE;
                break;
            default:
                choice = UnsavedChangesChoice.CANCEL;
        }

        return choice;
    }

    /**
     * @return The user's choice: save to a file, not save, or cancel.
     */
    public static UnsavedChangesChoice promptSaveFile(Shell parent, String inputFileName) {

        UnsavedChangesChoice choice = null;
        int defaultOption = 0;
        StringBuilder message = new StringBuilder();

        // A blank name gives The current file; otherwise the name returned by getFileName is shown
        // in quotes.
        message.append(StringUtils.isBlank(inputFileName) ? "The current file" : "File '" + DocumentMessages.getFileName(inputFileName) + "'");
        message.append(" contains unsaved changes.\n\n");
        message.append("Would you like to save the changes now?");

        String[] buttons = new String[] { "&Yes, save", "&No, discard", IDialogConstants.CANCEL_LABEL };

        int userResponse = MessageDialogs.showChoice(parent, "Save Changes?", formatMessage(message.toString()), MessageDialog.QUESTION, buttons, defaultOption);

        switch (userResponse) {
            case 0:
                choice = UnsavedChangesChoice.SAVE_AS_FILE;
                break;
            case 1:
                choice = UnsavedChangesChoice.DO_NOT_SAVE;
                break;
            default:
                choice = UnsavedChangesChoice.CANCEL;
        }

        return choice;
    }

    /**
     * @return The user's choice: save to an already named query, not save, or cancel.
     */
    public static UnsavedChangesChoice promptSaveNamed(Shell parent, String objectType, String name) {
        UnsavedChangesChoice choice = null;
        int defaultOption = 0;
        StringBuilder message = new StringBuilder();
        // The yes answer maps to SAVE_AS_QUERY, the same value as the first option of
        // promptSaveQuery.
        message.append(String.format("Do you want to save the changes to the saved %s '%s'?", objectType, name));
        String[] buttons = new String[] { "&Yes, save", "&No, discard", IDialogConstants.CANCEL_LABEL };
        int userResponse = MessageDialogs.showChoice(parent, "Save Changes?", formatMessage(message.toString()), MessageDialog.QUESTION, buttons, defaultOption);

        switch (userResponse) {
            case 0:
                choice = UnsavedChangesChoice.SAVE_AS_QUERY;
                break;
            case 1:
                choice = UnsavedChangesChoice.DO_NOT_SAVE;
                break;
            default:
                choice = UnsavedChangesChoice.CANCEL;
        }

        return choice;
    }

    private static String formatMessage(String message) {
        return appendCloseHint(new StringBuilder(message));
    }

    private static String appendCloseHint(StringBuilder message) {
        // The hint is added only when the action has a key combination to show; a null or empty
        // string skips it.
        String shortcut = MenuAction.MAIN_MENU_VIEW_CLOSE_TAB_NO_PROMPT.formatKeyCombinations();
        if (!Strings.isNullOrEmpty(shortcut)) {
            message.append(String.format("\n\n(Use %s to close a tab without being prompted to save.)", shortcut));
        }
        return message.toString();
    }

    private UnsavedChangesPrompt() {
    }

    public static SaveChoice promptSave(Shell shell, String title, String message, boolean enableDiscardAll) {
        // Plain variant: a single Save option, followed by discard and cancel.
        return promptSaveWithOptions(shell, title, message, enableDiscardAll, false, false);
    }

    public static SaveChoice promptSaveWithOptions(Shell shell, String title, String message,
                                                   boolean enableDiscardAll, boolean isQueryResult, boolean isQuery) {
        // The first options depend on the content. Ordinary content gets Save. A query result gets
        // Save as file alone when the feature is off; otherwise it gets a query or script option
        // followed by Save as file. Example: a query result with the feature on, isQuery false and
        // no discard-all gives [SAVE_AS_SCRIPT, SAVE_AS_FILE, DISCARD, CANCEL], and button 1
        // returns SAVE_AS_FILE.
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

        if (enableDiscardAll) {
            // With discard-all, that option comes after Cancel, and the dialog is shown through
            // showRawChoice instead of showChoice.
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

        // -1 is treated as cancel; any other index outside the list is logged and also returns
        // CANCEL.
        if (result == -1) {
            return SaveChoice.CANCEL;
        }

        if (result >= 0 && result < items.size()) {
            return items.get(result);
        } else {
            Logger.error("Unexpected value: " + result);
            return SaveChoice.CANCEL;
        }
    }
}
