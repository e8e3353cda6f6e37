package t3.tasks;

import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Shell;

import t3.model.DataItem;

/**
 * The questions asked before tasks are deleted or renamed.
 */
public final class TaskDialogs {

	private TaskDialogs() {
	}

	/** Asks whether to delete the tasks (a folder goes with everything in it). */
	public static boolean confirm(List<DataItem> tasks, Shell shell) {
		// Each name is quoted and the names are joined with commas, e.g. "a", "b".
		String names = tasks.stream().map(t -> "\"" + t.getName() + "\"").collect(Collectors.joining(", "));
		// The folder warning is added when any selected item is a resource.
		boolean folder = tasks.stream().anyMatch(DataItem::isResource);
		return MessageDialog.openQuestion(shell, "Delete",
				"Delete " + names + "?" + (folder ? "\nEverything in the folder is deleted with it." : ""));
	}

	/** Asks for a new name; null when cancelled. */
	public static String promptName(DataItem task, Shell shell) {
		InputDialog dialog = new InputDialog(shell, "Rename", "New name:", task.getName(),
				text -> text == null || text.trim().isEmpty() ? "Enter a name." : null);
		// The validator rejects blank text, so OK always returns a non-empty trimmed name.
		return dialog.open() == IDialogConstants.OK_ID ? dialog.getValue().trim() : null;
	}
}
