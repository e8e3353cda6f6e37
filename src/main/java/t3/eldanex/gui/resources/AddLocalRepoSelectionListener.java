/*
 * Handles the button that adds a local git repository. It reloads the registry and collects the
 * names and paths already registered. It hands both sets to the dialog so the new entry can be
 * checked against them. Then it registers the chosen repository and reloads the pane's resource
 * tree.
 */
package t3.eldanex.gui.resources;

import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang3.tuple.Pair;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

import t3.git.LocalGitRepo;
import t3.git.RepositoryRegistry;
import t3.utils.logging.TelemetryReporter;

/** Adds a local git repository, named and located by the user, to the My resources pane. */
class AddLocalRepoSelectionListener extends SelectionAdapter {

	final MyResourcesPane pane;

	AddLocalRepoSelectionListener(MyResourcesPane pane) {
		this.pane = pane;
	}

	@Override
	public void widgetSelected(SelectionEvent e) {
		// Reloads first, so the sets below are built from freshly loaded entries.
		RepositoryRegistry.INSTANCE.loadRepositories();
		Set<String> names = new HashSet<>();
		Set<String> paths = new HashSet<>();
		for (Object entry : RepositoryRegistry.INSTANCE.getLocalRepositories()) {
			// Each entry is treated as a pair of name (left) and path (right); an entry of another
			// type throws ClassCastException.
			Pair<?, ?> repository = (Pair<?, ?>) entry;
			names.add((String) repository.getLeft());
			paths.add((String) repository.getRight());
		}
		AddLocalRepoDialog dialog = new AddLocalRepoDialog(pane.getShell(), names, paths);
		// Cancel or close leaves the registry and the tree untouched.
		if (dialog.open() != Window.OK) {
			return;
		}
		new LocalGitRepo(null, dialog.getRepoName(), dialog.getRepoPath()).register();
		TelemetryReporter.INSTANCE.logGitAddRepo();
		pane.resourceTree.reload();
	}
}
