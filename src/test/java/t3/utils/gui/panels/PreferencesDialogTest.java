/*
 * Drives Edit > Preferences without blocking, on a throwaway parent shell, and checks that the
 * dialog's tree lists the Appearance and Behavior and Online categories. It then flips the
 * destructive-command warning checkbox on the Behavior page and presses OK or Apply. Buttons are
 * pressed by firing Selection listeners on buttons found by their label. The result is checked
 * through the shared BehaviorSettings singleton and, after OK, by reopening the dialog. Each test
 * reads the current value first and flips it, so it does not depend on what an earlier test left
 * behind.
 */
package t3.utils.gui.panels;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.jupiter.api.Test;

import t3.utils.gui.preferences.model.ConfiguredPreferenceDialog;
import t3.utils.settings.BehaviorSettings;

/**
 * Edit > Preferences: the dialog shows its tree of pages, opens on the page asked for, and OK (or
 * Apply, which leaves the dialog open) saves what was changed on a page, which the settings then
 * read back.
 */
class PreferencesDialogTest {

	/**
	 * The checkbox is found by its visible label, so this must match the Behavior page's text
	 * exactly; a reworded label makes find return null.
	 */
	private static final String WARNING = "Warn before running destructive commands";

	@Test
	void pageSavesASettingThatIsReadBack() {
		Shell shell = new Shell(Display.getDefault());
		try {
			// The settings singleton is shared, so the test takes whatever value it finds (true,
			// say) and expects the opposite (false) after saving.
			boolean before = BehaviorSettings.getInstance().isEnableDestructiveCommandWarning();

			ConfigDialog dialog = open(shell);
			List<String> roots = new ArrayList<>();
			// Only top-level tree items are collected; pages nested under a category are not
			// listed here.
			for (TreeItem item : dialog.selector.getTree().getItems()) {
				roots.add(item.getText());
			}
			assertTrue(roots.contains(ConfiguredPreferenceDialog.APPEARANCE_AND_BEHAVIOR.getCategoryName()), roots.toString());
			assertTrue(roots.contains(ConfiguredPreferenceDialog.ONLINE.getCategoryName()), roots.toString());

			Button warning = find(dialog.container, WARNING);
			assertNotNull(warning, "the Behavior page is shown");
			// The page must show the stored value before it is changed, or the save check below
			// would prove nothing.
			assertEquals(before, warning.getSelection());
			warning.setSelection(!before);
			press(dialog.getShell(), IDialogConstants.OK_LABEL);
			// After OK the dialog may have dropped its shell or only disposed it, so both count as
			// closed.
			assertTrue(dialog.getShell() == null || dialog.getShell().isDisposed(), "OK closes the dialog");
			assertEquals(!before, BehaviorSettings.getInstance().isEnableDestructiveCommandWarning());

			// A new dialog builds a new page, which has to read the saved value back from the
			// settings.
			ConfigDialog again = open(shell);
			assertEquals(!before, find(again.container, WARNING).getSelection());
			again.close();
		} finally {
			shell.dispose();
		}
	}

	@Test
	void applySavesAndKeepsTheDialogOpen() {
		Shell shell = new Shell(Display.getDefault());
		try {
			boolean before = BehaviorSettings.getInstance().isEnableDestructiveCommandWarning();

			ConfigDialog dialog = open(shell);
			find(dialog.container, WARNING).setSelection(!before);
			press(dialog.getShell(), "Apply");
			// Unlike OK, Apply leaves the dialog open, so close() below is needed.
			assertTrue(dialog.getShell() != null && !dialog.getShell().isDisposed(), "Apply keeps the dialog open");
			assertEquals(!before, BehaviorSettings.getInstance().isEnableDestructiveCommandWarning());
			dialog.close();
		} finally {
			shell.dispose();
		}
	}

	private static ConfigDialog open(Shell shell) {
		ConfigDialog dialog = new ConfigDialog(shell, ConfiguredPreferenceDialog.BEHAVIOR);
		// With blocking off, open() returns at once instead of running its own event loop until
		// the dialog closes, so the test can work on the open dialog.
		dialog.setBlockOnOpen(false);
		dialog.open();
		return dialog;
	}

	private static void press(Shell shell, String label) {
		Button button = find(shell, label);
		assertNotNull(button, label);
		// notifyListeners runs the Selection listeners synchronously on this thread, so the save
		// has happened by the next line.
		button.notifyListeners(SWT.Selection, new Event());
	}

	private static Button find(Control control, String text) {
		// Depth-first search where the first match wins; invisible buttons are skipped, so a
		// same-labelled button on a hidden page is passed over.
		if (control instanceof Button button && text.equals(button.getText()) && button.isVisible()) {
			return button;
		}
		if (control instanceof Composite composite) {
			for (Control child : composite.getChildren()) {
				Button found = find(child, text);
				if (found != null) {
					return found;
				}
			}
		}
		// Null when no visible button in the subtree carries the text.
		return null;
	}
}
