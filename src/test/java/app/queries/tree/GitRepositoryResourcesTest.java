/*
 * Drives the main window's resource tree with SWT events to check that git repositories added to
 * My Resources keep their queries and connections and share them through commit, push and pull.
 * The test builds a bare origin and two clones with one pushed commit, then adds both clones as
 * repositories. It creates a query through NewBookmarkDialog and a connection through a context
 * menu, commits and pushes from the first clone, and pulls into the second. drive arms a polling
 * timer before running an action so that it can work a dialog that blocks inside its own event
 * loop. choose and addRepository build on drive, and findAll walks the widget tree.
 */
package app.queries.tree;

import static app.eldanex.gui.WindowFixture.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import app.eldanex.gui.AppWindow;
import app.utils.AppPaths;
import t3.eldanex.gui.bookmarks.NewBookmarkDialog;
import t3.eldanex.gui.queries.QueryLibrary;
import t3.git.LocalGitRepo;

/**
 * Git repositories in My Resources: a repository added there has the folders of a shared folder;
 * a query created in its queries folder and a connection created from its connections folder are
 * kept in the repository's folder, Commit and push sends them to the remote, and a second clone's
 * Pull brings them into that clone's tree.
 */
class GitRepositoryResourcesTest {

	@TempDir
	static Path home;
	private static ResourceTreeView view;

	@BeforeAll
	static void start() throws Exception {
		// shell, display and mongo, used below, come from the static WindowFixture import, as do
		// startServer, openWindow and waitFor.
		startServer(home);
		openWindow();
		// The view is looked up once and used for the whole class.
		view = find(shell, ResourceTreeView.class);
	}

	@AfterAll
	static void stop() {
		stopWindow();
	}

	@Test
	void aQueryAndAConnectionSavedInARepositoryReachASecondCloneByPull() throws Exception {
		Path origin = home.resolve("origin.git");
		// The first clone pushes a README commit so that origin has a branch before the second
		// clone is made, which the later Pull needs.
		git(home, "init", "--bare", origin.toString());
		Path first = clone(origin, "first");
		Files.writeString(first.resolve("README"), "queries\n");
		git(first, "add", "README");
		git(first, "commit", "-m", "start");
		git(first, "push", "-u", "origin", "HEAD");
		Path second = clone(origin, "second");

		addRepository("team", first);
		addRepository("team copy", second);
		LocalGitRepo team = rootNamed("team");
		// Names containing "tasks" are dropped. The three remaining folders must each show a count
		// of 0.
		assertEquals(List.of("My connections (0)", "My SQL connections (0)", "My queries (0)"),
				childNames(team).stream().filter(n -> !n.contains("tasks")).toList());

		// Create new query of the repository's queries folder, behind its licence check
		view.viewer.setSelection(new StructuredSelection(team.getBookmarkNode()), true);
		// Sending SWT.Show lets the menu fill its items. The test only checks that the item
		// exists, then opens the dialog directly on the repository's query resource.
		view.tree.getMenu().notifyListeners(SWT.Show, new Event());
		assertTrue(Arrays.stream(view.tree.getMenu().getItems()).anyMatch(i -> i.getText().equals("&Create new query")));
		drive(() -> new NewBookmarkDialog(AppWindow.getShell(), QueryLibrary.forRepository(team).getResource()).open(), dialog -> {
			// The text fields are taken in dialog order: the name first, then the query.
			List<Text> texts = findAll(dialog, Text.class);
			texts.get(0).setText("Late orders");
			texts.get(1).setText("{ late: true }");
			press(dialog, "OK");
		});
		// The file is written at once, while the tree updates later, hence waitFor.
		assertTrue(Files.readString(first.resolve("saved-queries.json")).contains("Late orders"));
		waitFor(() -> names(rootNamed("team")).contains("Late orders"));

		// Create new connection of its connections folder: saved into the repository's folder, not the local list
		choose(rootNamed("team").getMongoNode(), "Create new connection", editor -> {
			List<Text> texts = findAll(editor, Text.class);
			texts.get(0).setText("Team server");
			texts.get(1).setText("mongodb://localhost:" + mongo.getLocalAddress().getPort() + "/");
			press(editor, "OK");
		});
		assertTrue(Files.readString(first.resolve("connections.xml")).contains("Team server"));
		assertFalse(Files.readString(AppPaths.resolve("connections.xml")).contains("Team server"));
		waitFor(() -> childNames(rootNamed("team").getMongoNode()).contains("Team server"));

		List<String> results = new ArrayList<>();
		// Each driver records its dialog's title. The expected list proves that push ran before
		// pull and that both succeeded.
		choose(rootNamed("team"), "Commit and push", dialog -> results.add(closeResult(dialog)));
		choose(rootNamed("team copy"), "Pull", dialog -> results.add(closeResult(dialog)));
		assertEquals(List.of("Commit and push succeeded", "Pull succeeded"), results);
		// The second clone's tree shows the pulled items only after it refreshes, so both checks
		// wait.
		waitFor(() -> names(rootNamed("team copy")).contains("Late orders"));
		waitFor(() -> childNames(rootNamed("team copy").getMongoNode()).contains("Team server"));
	}

	private static String closeResult(Shell dialog) {
		// The title is read before close, since an SWT widget cannot be read once it is disposed.
		String title = dialog.getText();
		dialog.close();
		return title;
	}

	/** The names of the queries the repository's queries folder shows. */
	private static List<String> names(LocalGitRepo repository) {
		return childNames(repository.getBookmarkNode());
	}

	private static List<String> childNames(TreeNode node) {
		List<String> names = new ArrayList<>();
		for (Object child : node.getChildren()) {
			names.add(((TreeNode) child).getName());
		}
		return names;
	}

	private static LocalGitRepo rootNamed(String name) {
		// Looked up anew on every call. Throws NoSuchElementException when no repository root has
		// the name.
		return view.model.getRootNodes().stream().filter(LocalGitRepo.class::isInstance).map(LocalGitRepo.class::cast)
				.filter(r -> r.getName().equals(name)).findFirst().orElseThrow();
	}

	/** My Resources' "Add a new local repository" button, with the name and folder typed in its dialog. */
	private static void addRepository(String name, Path folder) {
		// Searches every toolbar under the main shell for the item with this tooltip.
		ToolItem add = findAll(shell, ToolBar.class).stream().flatMap(bar -> Arrays.stream(bar.getItems()))
				.filter(item -> "Add a new local repository".equals(item.getToolTipText())).findFirst().orElseThrow();
		drive(() -> add.notifyListeners(SWT.Selection, new Event()), dialog -> {
			List<Text> texts = findAll(dialog, Text.class);
			texts.get(0).setText(name);
			texts.get(1).setText(folder.toString());
			press(dialog, "Add");
		});
	}

	/** Chooses the item of the node's context menu in the resource tree and drives the dialog it opens. */
	private static void choose(TreeNode node, String label, Consumer<Shell> driver) {
		drive(() -> {
			view.viewer.setSelection(new StructuredSelection(node), true);
			Menu menu = view.tree.getMenu();
			menu.notifyListeners(SWT.Show, new Event());
			// Mnemonic markers are removed before comparing, so a label given without & matches an
			// item shown with one.
			MenuItem item = Arrays.stream(menu.getItems()).filter(i -> i.getText().replace("&", "").equals(label))
					.findFirst().orElseThrow(() -> new AssertionError("no " + label));
			item.notifyListeners(SWT.Selection, new Event());
		}, driver);
	}

	/** Runs the action, then drives the next dialog that opens (at once or later). */
	private static void drive(Runnable action, Consumer<Shell> driver) {
		// One-element arrays act as mutable holders because lambdas may capture only effectively
		// final locals. poll[0] refers to itself to reschedule.
		boolean[] driven = new boolean[1];
		Throwable[] failure = new Throwable[1];
		Runnable[] poll = new Runnable[1];
		poll[0] = () -> {
			Shell dialog = display.getActiveShell();
			// Keeps polling every 100 ms until the active shell is neither absent nor the main
			// window and has a JFace Window as its data.
			if (dialog == null || dialog == shell || !(dialog.getData() instanceof Window)) {
				display.timerExec(100, poll[0]);
				return;
			}
			driven[0] = true;
			try {
				driver.accept(dialog);
			} catch (Throwable e) {
				// A failing driver closes the dialog so that a blocking open() returns and the
				// action can finish. The failure is rethrown afterwards.
				failure[0] = e;
				dialog.close();
			}
		};
		// The timer is armed before the action because the action may open a modal dialog whose
		// event loop blocks run() until it closes. The poll then runs inside that loop.
		display.timerExec(100, poll[0]);
		action.run();
		// Also covers dialogs that appear only after run() has returned.
		waitFor(() -> driven[0]);
		if (failure[0] != null) throw new AssertionError("driving the dialog failed", failure[0]);
	}

	private static Path clone(Path origin, String name) throws Exception {
		Path folder = home.resolve(name);
		git(home, "clone", origin.toString(), folder.toString());
		// An identity set in each clone lets commits succeed without any global git configuration.
		git(folder, "config", "user.name", "Test");
		git(folder, "config", "user.email", "test@example.test");
		return folder;
	}

	private static void git(Path folder, String... args) throws Exception {
		List<String> command = new ArrayList<>(List.of("git"));
		command.addAll(List.of(args));
		// stderr is merged into stdout and read in full before waitFor, so a full pipe cannot
		// stall git. A non-zero exit fails the test with the command and its output.
		Process process = new ProcessBuilder(command).directory(folder.toFile()).redirectErrorStream(true).start();
		String output = new String(process.getInputStream().readAllBytes());
		assertEquals(0, process.waitFor(), () -> command + ": " + output);
	}

	private static void press(Shell dialog, String text) {
		// Mnemonic & signs are removed before comparing. If no button matches, an AssertionError
		// names the missing text.
		Button button = findAll(dialog, Button.class).stream().filter(b -> text.equals(b.getText().replace("&", "")))
				.findFirst().orElseThrow(() -> new AssertionError("no button " + text));
		button.notifyListeners(SWT.Selection, new Event());
	}

	private static <T> T find(Control control, Class<T> type) {
		// Returns the first match in depth-first order, the control itself first. Throws
		// IndexOutOfBoundsException when nothing matches.
		return findAll(control, type).get(0);
	}

	/**
	 * Pre-order walk: a composite is added before its children, and children come in getChildren
	 * order.
	 */
	private static <T> List<T> findAll(Control control, Class<T> type) {
		List<T> found = new ArrayList<>();
		if (type.isInstance(control)) {
			found.add(type.cast(control));
		}
		if (control instanceof Composite composite) {
			for (Control child : composite.getChildren()) {
				found.addAll(findAll(child, type));
			}
		}
		return found;
	}
}
