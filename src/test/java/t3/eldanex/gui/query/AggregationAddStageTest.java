/*
 * Checks that clicking the Aggregation Editor's add-stage button, while the current stage's text
 * has focus, moves focus into the new stage's text. The test starts a server and the main window,
 * then opens an editor tab on shop.orders. It finds the button by its tooltip and clicks it twice,
 * with focus placed in a stage's text before the second click. It then checks the stage count,
 * that the earlier panel was disposed, and that focus reached the new text. The find helper walks
 * the widget tree and collects every control of a given class.
 */
package t3.eldanex.gui.query;

import static app.eldanex.gui.WindowFixture.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Arrays;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import t3.utils.swt.tabs.DTabFolder;
import t3.utils.swt.tabs.TabItem;

/**
 * The Aggregation Editor's toolbar button that adds a stage, clicked while the cursor is in the
 * text of the stage shown: the new stage is shown and gets the cursor.
 */
class AggregationAddStageTest {

	@TempDir
	static Path home;

	@BeforeAll
	static void start() {
		// The server is started before the window opens, because the test later connects to it
		// through connect(false).
		startServer(home);
		openWindowWelcomeSeen();
	}

	@AfterAll
	static void stop() {
		stopWindow();
	}

	@Test
	void addStageWhileTypingInAStage() {
		DTabFolder folder = window.getTabFolder().getActiveFolder();
		TabItem tab = folder.getManager().addNewTab(folder);
		AggregationEditor editor = AggregationEditor.create(folder, 0, false, connect(false), "shop", "orders", false, tab, null);
		folder.getManager().showTab(tab);
		// Every toolbar under the editor is searched, and the button is picked by its tooltip
		// text; orElseThrow fails the test if no item has that tooltip.
		ToolItem add = find(editor, ToolBar.class).stream().flatMap(bar -> Arrays.stream(((ToolBar) bar).getItems()))
				.filter(item -> "Add a new stage".equals(item.getToolTipText())).findFirst().orElseThrow();
		// display.getFocusControl only reports a control while keyboard events go to this
		// application, so both focus waits below need an active shell.
		shell.forceActive();

		// The editor starts with one stage, so this click makes two and the click below makes
		// three, which is the count asserted afterwards.
		add.notifyListeners(SWT.Selection, new Event());
		StyledText second = stageText(editor);
		second.setFocus();
		waitFor(() -> display.getFocusControl() == second);

		add.notifyListeners(SWT.Selection, new Event());
		// Runs pending UI events so the second click has taken effect before the stages are
		// counted.
		flush();
		assertEquals(3, editor.getStages().size());
		assertTrue(second.isDisposed(), "the panel of the second stage was replaced");
		StyledText third = stageText(editor);
		waitFor(() -> display.getFocusControl() == third);
		// Disposes the tab so its editor does not stay in the window that the other tests share.
		tab.dispose();
	}

	/** The text of the stage panel shown. */
	private static StyledText stageText(AggregationEditor editor) {
		// The first stage panel that the depth-first search meets is taken as the one shown, and
		// its first StyledText is returned.
		Control panel = find(editor, AbstractStagePanel.class).get(0);
		return (StyledText) find((Composite) panel, StyledText.class).get(0);
	}

	/**
	 * Searches depth-first, from each child down into its descendants, and keeps matches nested
	 * inside other matches; the parent itself is never tested.
	 */
	private static java.util.List<Control> find(Composite parent, Class<?> type) {
		java.util.List<Control> found = new java.util.ArrayList<>();
		for (Control child : parent.getChildren()) {
			if (type.isInstance(child)) {
				found.add(child);
			}
			if (child instanceof Composite composite) {
				found.addAll(find(composite, type));
			}
		}
		return found;
	}
}
