/*
 * Static helpers for the stored-function dialogs: a rename prompt, an overwrite question that can
 * be asked from any thread, error popups, a removal confirmation, and a capped list of names of
 * the kind the removal question embeds. Each helper returns a plain value or supplier, and the
 * caller decides what to do with the answer.
 */
package t3.eldanex.gui.storedfunctions;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

import app.utils.DocumentMessages;
import t3.utils.gui.connection.MessageDialogs;
import t3.utils.swt.ViewerState;

public class FunctionDialogs {

    /**
     * Returns null both when the dialog is cancelled and when the name is left unchanged, so null
     * means nothing to rename; otherwise the entered text is returned. currentName must not be
     * null, because equals is called on it.
     */
    public static String askNewName(Shell shell, String currentName) {
        InputDialog dialog = new InputDialog(
            shell,
            "Rename function",
            "Rename " + currentName + " to...",
            currentName,
            new ViewerState()
        );
        // Blocking makes open() wait until the dialog closes, so getValue reads the final text.
        dialog.setBlockOnOpen(true);

        if (dialog.open() != Window.OK) {
            return null;
        }
        String newName = dialog.getValue();
        if (currentName.equals(newName)) {
            return null;
        }
        return newName;
    }

    /**
     * The question is not asked here; each call of the returned supplier shows it again, and
     * syncExec blocks the calling thread until the UI thread has an answer.
     */
    public static BooleanSupplier confirmOverwrite(Shell shell, String functionName) {
        return () -> {
            // The question is asked on the UI thread; without an answer, overwriting is assumed
            List<Boolean> decision = new ArrayList<>(1);
            Display.getDefault().syncExec(() ->
                decision.add(
                    MessageDialogs.showChoice(
                        shell,
                        functionName,
                        String.format(
                            "A function with this name already exists in this database."
                                + "%n%nDo you want to overwrite?"
                        ),
                        5,
                        new String[] { "Overwrite", "Cancel" },
                        0
                    ) == 0
                )
            );
            return decision.isEmpty() || decision.get(0);
        };
    }

    /**
     * Delegates with a null throwable, so only the function name describes the error.
     */
    public static void showError(Shell shell, String functionName) {
        showErrorDetails(shell, functionName, null);
    }

    /**
     * An empty name is passed, so the popup is described only by the exception.
     */
    public static void showException(Shell shell, Throwable exception) {
        showErrorDetails(shell, "", exception);
    }

    public static void showErrorDetails(Shell shell, String functionName, Throwable exception) {
        MessageDialogs.showThrowableError(shell, "JS Function Error", functionName, exception);
    }

    /**
     * True only when the first button, Remove at index 0, is chosen; any other result gives false.
     */
    public static boolean confirmRemove(Shell shell, String namesForMessage) {
        return MessageDialogs.showChoice(
            shell,
            "Remove function(s)",
            String.format(
                "Are you sure you want to remove the following function(s)?%n%n%s",
                namesForMessage
            ),
            5,
            new String[] { "Remove", "Cancel" },
            0
        ) == 0;
    }

    /**
     * With 25 names, "\n...\n(25 total)" is appended after what joinLimited returns for a limit of
     * 20; with 20 or fewer names nothing is appended.
     */
    public static String formatFunctionList(List<String> names) {
        StringBuilder message = new StringBuilder(
            DocumentMessages.joinLimited("\n", names, 20)
        );
        if (names.size() > 20) {
            message.append("\n...\n(").append(names.size()).append(" total)");
        }
        return message.toString();
    }
}
