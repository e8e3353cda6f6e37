/*
 * Drives the global AI Helper on a real SWT shell in the test thread, and checks the title
 * scheduler apart from any widget. The first test renames, adds and deletes conversations and
 * reads the saved history as the list of maps the persistent state holds; because the composite
 * posts work to the UI thread, flush drains the event queue before each reading. Deleting asks for
 * confirmation, so pressWhenShown arms a timer before the tool item is pressed. The second test
 * gives AutoTitleScheduler a scheduling function that only records tasks, so the test decides when
 * each title run finishes.
 */
package t3.eldanex.gui.chatGPT.context;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import t3.utils.state.CompositeKind;

/**
 * The global AI Helper keeps a history of conversations: a title given to one is kept, a new one is
 * added, the history is saved with the session and restored from it, and a deleted conversation
 * leaves the history.
 */
class ConversationHistoryTest {

	@TempDir
	static Path home;
	private static Display display;
	private static Shell shell;

	@BeforeAll
	static void open() {
		// Set before any widget is made, so any read or write under the home in this JVM uses the
		// temporary directory.
		System.setProperty("user.home", home.toString());
		display = Display.getDefault();
		shell = new Shell(display);
		shell.setLayout(new FillLayout());
		shell.setSize(600, 800);
		shell.open();
	}

	@AfterAll
	static void close() {
		shell.dispose();
	}

	@Test
	void conversationsAreRenamedSavedRestoredAndDeleted() {
		GlobalAiHelpComposite helper = new GlobalAiHelpComposite(shell, text -> { }, () -> { },
				GlobalAiHelpComposite.class);
		// The first title goes to the conversation the helper starts with; onNewConversation then
		// makes a second one, which takes the second title.
		helper.onTitleEdited("Orders report");
		helper.onNewConversation();
		helper.onTitleEdited("Indexes");
		flush();
		GlobalAiHelpCompositeSpec saved = helper.getPersistentState();
		// titles sorts, so the check holds whatever order the history is saved in.
		assertEquals(List.of("Indexes", "Orders report"), titles(saved));
		helper.dispose();

		// Built from the saved spec alone, the new composite must bring back both entries and
		// reactivate the conversation that was active when saving.
		GlobalAiHelpComposite restored = new GlobalAiHelpComposite(saved, new CompositeKind("parent", shell));
		flush();
		GlobalAiHelpCompositeSpec again = restored.getPersistentState();
		assertEquals(List.of("Indexes", "Orders report"), titles(again));
		assertEquals(idOf(again, "Indexes"), again.get("activeSessionId"));

		// The bar's delete item asks first; the answer is Yes.
		pressWhenShown(IDialogConstants.YES_LABEL);
		// The timer was armed beforehand, so it is already polling when the confirmation dialog
		// opens.
		pressItem(restored, "Delete conversation");
		flush();
		GlobalAiHelpCompositeSpec afterDelete = restored.getPersistentState();
		assertEquals(List.of("Orders report"), titles(afterDelete));
		// Once the active conversation is gone, the one left becomes active.
		assertEquals(idOf(afterDelete, "Orders report"), afterDelete.get("activeSessionId"));
		restored.dispose();
	}

	@SuppressWarnings("unchecked")
	private static List<String> titles(GlobalAiHelpCompositeSpec spec) {
		// The history is read as a list of maps whose title and sessionId entries are strings.
		return ((List<Map<String, Object>>) spec.get("history")).stream().map(e -> (String) e.get("title"))
				.sorted().toList();
	}

	@SuppressWarnings("unchecked")
	private static String idOf(GlobalAiHelpCompositeSpec spec, String title) {
		// The first entry with that title gives the id; orElseThrow fails the test if no entry has
		// it.
		return ((List<Map<String, Object>>) spec.get("history")).stream().filter(e -> title.equals(e.get("title")))
				.map(e -> (String) e.get("sessionId")).findFirst().orElseThrow();
	}

	private static void flush() {
		// readAndDispatch returns false once the queue is empty, so this runs every pending event
		// and returns without sleeping.
		while (display.readAndDispatch()) {
			// run what the composite posted to the UI thread
		}
	}

	/**
	 * A Selection event sent straight to the item runs its listeners as a click would; if no item
	 * matches, findItem gives null and this throws NullPointerException.
	 */
	private static void pressItem(Composite parent, String tooltip) {
		ToolItem item = findItem(parent, tooltip);
		item.notifyListeners(SWT.Selection, null);
	}

	/**
	 * Depth-first over the widget tree; the first tool item whose tooltip matches wins, and null
	 * means none was found.
	 */
	private static ToolItem findItem(Composite parent, String tooltip) {
		for (Control child : parent.getChildren()) {
			if (child instanceof ToolBar bar) {
				for (ToolItem item : bar.getItems()) {
					if (tooltip.equals(item.getToolTipText())) {
						return item;
					}
				}
			} else if (child instanceof Composite composite) {
				ToolItem found = findItem(composite, tooltip);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** Presses the button of the next dialog that shows one with that label (checked every 200 ms). */
	private static void pressWhenShown(String label) {
		display.timerExec(200, new Runnable() {
			private int tries;

			@Override
			public void run() {
				// Only the active shell is searched, so the dialog has to be the focused shell to
				// be found.
				Shell dialog = display.getActiveShell();
				Button button = dialog == null ? null : findButton(dialog, label);
				if (button != null) {
					button.notifyListeners(SWT.Selection, null);
				} else if (++tries < 150) {
					display.timerExec(200, this);
				}
			}
		});
	}

	/**
	 * Depth-first like findItem, matching a button's text exactly.
	 */
	private static Button findButton(Composite parent, String label) {
		for (Control child : parent.getChildren()) {
			if (child instanceof Button button && label.equals(button.getText())) {
				return button;
			}
			if (child instanceof Composite composite) {
				Button found = findButton(composite, label);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	@Test
	void aLateResultOfAnInvalidatedTitleRunLeavesTheNewRunAlone() {
		// Title runs are held here until the test lets them finish; their results come back at once.
		List<Runnable> runs = new ArrayList<>();
		List<Integer> cancelled = new ArrayList<>();
		Map<CollectionName, PromptText> titles = new HashMap<>();
		// Titles come back as "Title of " plus the prompt, results are handed on at once on the
		// calling thread, and the last function keeps each task unrun, returning a handle that
		// records the run's index when cancelled.
		AutoTitleScheduler scheduler = new AutoTitleScheduler(
				new ConversationTitler((text, model, max) -> "Title of " + text, () -> "model"), titles::put,
				id -> true, Runnable::run, (name, task) -> {
					int run = runs.size();
					runs.add(task);
					return () -> cancelled.add(run);
				});
		CollectionName first = CollectionName.ofNonBlank("first");
		scheduler.markPending(first);
		scheduler.schedule(first, "orders by month");
		// The user switches to another conversation and back, and asks again, while run 0 goes on.
		scheduler.invalidateIfChanged(first, CollectionName.ofNonBlank("second"));
		scheduler.invalidateIfChanged(CollectionName.ofNonBlank("second"), first);
		scheduler.schedule(first, "orders by week");

		// Once run 0 has finished, only its handle has been cancelled, not run 1's.
		runs.get(0).run();
		assertEquals(List.of(0), cancelled);
		runs.get(1).run();
		// After both runs the stored title is the one made from the first request's text.
		assertEquals(PromptText.fs("Title of orders by month"), titles.get(first));
	}
}
