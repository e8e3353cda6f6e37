/*
 * Copies each listed DatabaseNode onto the server of the tree node passed as source. copyDatabases
 * validates the request and builds a plan that maps each node to an ExportOption: a free name
 * becomes a new target silently, and a clash asks through ConflictDialog, optionally replaying one
 * answer for later nodes. It then runs each entry by its mode: create under a resolved name, drop
 * and recreate, or append into the existing database. Every mode ends in copyCollections, which
 * loads the node's collections asynchronously and hands collections and views to
 * CollectionAndViewCopier on the UI thread.
 */
package app.eldanex.gui;

import com.mongodb.client.MongoDatabase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import org.eclipse.jface.viewers.StyledString;

import app.utils.DocumentMessages;
import app.utils.OperationInterruptedException;
import app.utils.connman.MongoServerConnection;
import t3.utils.export.ConflictDialog;
import t3.utils.export.ExportTargetMode;
import t3.utils.gui.connection.MessageDialogs;
import t3.utils.jobs.CompositeJob;
import t3.utils.jobs.ProgressPlacement;
import t3.utils.swt.SwtUtils;
import t3.utils.connlist.ConnectionTreeNode;
import t3.utils.connlist.DatabaseNode;
import t3.utils.connlist.ProcedureNode;

/**
 * Handles copying databases to a target server, either by creating new
 * databases, replacing existing ones or appending to them.
 */
final class DatabaseCopier {

	private final AppWindow appWindow;
	/**
	 * Receives every collection copy request built in copyCollections.
	 */
	private final CollectionAndViewCopier operationRunner;

	DatabaseCopier(AppWindow appWindow, CollectionAndViewCopier operationRunner) {
		this.appWindow = appWindow;
		this.operationRunner = operationRunner;
	}

	/**
	 * An invalid request returns with no message, while validateCopy has already shown its own
	 * dialog when it fails. Entries run one by one in HashMap order, not list order. The first
	 * exception thrown by copyEntry skips the remaining entries; a user cancellation ends the run
	 * quietly.
	 */
	void copyDatabases(ConnectionTreeNode source, List<DatabaseNode> targets) {
		if (isInvalidRequest(source, targets)) {
			return;
		}
		if (!validateCopy(source, targets)) {
			return;
		}
		try {
			Map<ExportOption, DatabaseNode> targetInfos = planTargets(targets, source.getConnection());
			for (Map.Entry<ExportOption, DatabaseNode> entry : targetInfos.entrySet()) {
				copyEntry(source, entry);
			}
		} catch (OperationInterruptedException ex) {
			// interrupted by user, not a failure - exit quietly
		} catch (Exception e) {
			MessageDialogs.showException(AppWindow.getShell(), "Process failed.", e);
		}
	}

	private static boolean isInvalidRequest(ConnectionTreeNode source, List<DatabaseNode> targets) {
		return source == null || targets == null || targets.isEmpty();
	}

	/**
	 * Checks run in order, and the first failing one shows its dialog and returns false: empty
	 * nodes, then any disconnected server, then nodes whose name is absent from their own
	 * connection's database list. The last check queries each node's server.
	 */
	private boolean validateCopy(ConnectionTreeNode source, List<DatabaseNode> targets) {
		List<DatabaseNode> emptyTargets = targets.stream().filter(node -> node.isEmpty())
				.collect(Collectors.toList());
		if (!emptyTargets.isEmpty()) {
			showEmptyDatabasesError(emptyTargets);
			return false;
		}
		boolean sourceDisconnected = !source.getConnection().isConnected();
		boolean targetDisconnected = targets.stream().anyMatch(node -> !node.getConnection().isConnected());
		if (sourceDisconnected || targetDisconnected) {
			String side = sourceDisconnected ? "target" : "source";
			MessageDialogs.showErrorDialog(AppWindow.getShell(), "Copy Database", "Failed to read from " + side + " server.");
			appWindow.getTreeView().getHistory().clear();
			return false;
		}
		List<DatabaseNode> missingTargets = targets.stream()
				.filter(node -> !node.getConnection().listDatabaseNames().contains(node.getName()))
				.collect(Collectors.toList());
		if (!missingTargets.isEmpty()) {
			String names = missingTargets.stream().map(node -> node.getName())
					.collect(Collectors.joining(", ", "[", "]"));
			MessageDialogs.showErrorDialog(AppWindow.getShell(), "Copy Database",
					"Database(s) not found on the source server:\n" + names);
			return false;
		}
		return true;
	}

	private void copyEntry(ConnectionTreeNode source, Map.Entry<ExportOption, DatabaseNode> entry) throws Exception {
		ExportOption option = entry.getKey();
		DatabaseNode node = entry.getValue();

		String nodeName = node.getConnection().getSettings().getName();
		// buildProgress is not called here; it goes into LazyValue as a supplier, so whether and
		// when the progress job is built is decided where lazy is used.
		LazyValue lazy = new LazyValue(() -> buildProgress(entry, source.getConnection(), nodeName));

		switch (option.getFormat()) {
		case CREATE_NEW_TARGET:
			createTarget(source, option, node, lazy);
			break;
		case REPLACE_TARGET:
			replaceTarget(source, option, node, lazy);
			break;
		// Appends into the database of the same name already under source; if findDatabase yields
		// null, copyCollections returns without copying.
		case APPEND:
			copyCollections(node, source.findDatabase(node.getName()), lazy);
			break;
		default:
			throw new Exception("Not supported CopyMode: " + option.getFormat().getLabel());
		}
	}

	private void replaceTarget(ConnectionTreeNode source, ExportOption option, DatabaseNode node, LazyValue lazy)
			throws Exception {
		String targetName = node.getName();
		// The tree node is looked up before the drop so it can still be reported to the status
		// panel as removed afterwards.
		List<DatabaseNode> removed = Collections.singletonList(source.findDatabase(targetName));

		// The drop runs off the calling thread and join blocks until it ends. Success is judged by
		// listing database names again, so a name that is still present raises the exception
		// below.
		boolean removedSuccessfully = CompletableFuture
				.runAsync(() -> source.getConnection().getDatabase(targetName).drop())
				.thenApply(v -> !source.getConnection().listDatabaseNames().contains(targetName)).join();
		if (removedSuccessfully) {
			SwtUtils.runSync(() -> appWindow.getStatusPanel().onDatabasesRemoved(removed));

			// For a replace, the option's name is the node's own name, both from the dialog and
			// from a replayed answer.
			String dbName = resolveDatabaseName(source.getConnection(), option.getName());
			copyCollections(node, new DatabaseNode(dbName, source), lazy);
		} else {
			throw new Exception("The target database wasn't deleted.");
		}
	}

	private void createTarget(ConnectionTreeNode source, ExportOption option, DatabaseNode node, LazyValue lazy)
			throws Exception {
		// No server call creates the database here: the name comes from a database handle, and the
		// database is filled by copyCollections.
		String dbName = resolveDatabaseName(source.getConnection(), option.getName());
		copyCollections(node, new DatabaseNode(dbName, source), lazy);
	}

	private void showEmptyDatabasesError(List<DatabaseNode> nodes) {
		// Each name is wrapped in brackets on its own line, so nodes a and b give [a] and [b] on
		// two lines.
		String names = nodes.stream().map(node -> node.getName())
				.collect(Collectors.joining("]\n[", "[", "]"));
		String verb = nodes.size() == 1 ? " is" : " are";
		String noun = DocumentMessages.pluralize("database", nodes.size() != 1);
		MessageDialogs.showWarning(AppWindow.getShell(), "Copy/Paste operation",
				"Operation can't be executed, as " + noun + verb + " empty: \n" + names);
	}

	private CompositeJob buildProgress(Map.Entry<ExportOption, DatabaseNode> entry, MongoServerConnection sourceConnection,
			String sourceName) {
		ExportOption option = entry.getKey();
		DatabaseNode node = entry.getValue();
		String connectionName = sourceConnection.getSettings().getName();
		// The job counts finished child tasks as progress. It is labelled with the node's name at
		// the node's connection as source, and the option's name at sourceConnection as target.
		return appWindow.getTaskProgress().newJob()
				.withName("Copy Database")
				.withProgressMode(ProgressPlacement.PROGRESS_AS_NUM_OF_FINISHED_CHILDREN)
				.withLabels(new StyledString("Source DB: ").append(node.getName())
						.append(" @ ").append(sourceName),
						new StyledString("Target DB: ").append(option.getName())
								.append(" @ ").append(connectionName))
				.onComplete(ignored -> {
					// On completion, sourceConnection's settings are connected again; runSync
					// waits for the UI thread to run it.
					SwtUtils.runSync(() -> appWindow.getMongoApp().connect(sourceConnection.getSettings(), null));
					return null;
				})
				.start();
	}

	private String resolveDatabaseName(MongoServerConnection connection, String name) throws Exception {
		if (connection == null || name == null) {
			throw new IllegalArgumentException();
		}
		if (connection == null || !connection.isConnected()) {
			throw new Exception("Currently not connected");
		}
		// getDatabase runs off the caller's thread and join waits for it; the handle's own name
		// becomes the target name.
		MongoDatabase database = CompletableFuture
				.supplyAsync(() -> connection.getDatabase(name))
				.join();
		return database.getName();
	}

	private Map<ExportOption, DatabaseNode> planTargets(List<DatabaseNode> nodes, MongoServerConnection connection)
			throws OperationInterruptedException {
		// existingNames is fetched once from the server. Names planned during the loop are passed
		// alongside it through targetNames(plan), so name checks also see targets chosen earlier
		// in the same run.
		boolean multiple = nodes.size() > 1;
		boolean applyToRest = false;
		boolean includeSystem = true;
		Map<ExportOption, DatabaseNode> plan = new HashMap<>();

		List<String> existingNames = connection.listDatabaseNames();
		ExportOption lastOption = null;
		for (DatabaseNode node : nodes) {
			// A name free on the server is planned as a new database under the same name, with no
			// dialog and without changing applyToRest.
			if (!existingNames.contains(node.getName())) {
				plan.put(new ExportOption(node.getName(), ExportTargetMode.CREATE_NEW_TARGET, false), node);
			} else if (applyToRest && lastOption != null) {
				// A remembered choice is replayed under the node's own name; a "create new" choice
				// gets a fresh copy name for each node instead.
				String name = lastOption.getFormat() == ExportTargetMode.CREATE_NEW_TARGET
						? NameChecks.uniqueCopyName(node.getName(), existingNames, targetNames(plan))
						: node.getName();
				plan.put(new ExportOption(name, lastOption.getFormat(), lastOption.isSelected()), node);
			} else {
				// An empty answer leaves the node out of the plan. A selected answer makes every
				// later clashing node reuse it without asking.
				Optional<ExportOption> answer = askConflictResolution(connection,
						new ConflictQuery(node.getName(), node.getConnection(), multiple, targetNames(plan)));
				if (answer.isPresent()) {
					applyToRest = answer.get().isSelected(); // apply the same choice for all
					lastOption = answer.get();
					plan.put(answer.get(), node);
				}
			}
		}
		return plan;
	}

	private static List<String> targetNames(Map<ExportOption, DatabaseNode> plan) {
		// Names already claimed by the plan, for name checks against targets planned earlier in
		// this run.
		return plan.keySet().stream().map(option -> option.getName()).collect(Collectors.toList());
	}

	void copyCollections(DatabaseNode source, DatabaseNode target, LazyValue lazy) {
		// Any missing node or connection ends the copy silently, with no dialog.
		if (source == null || target == null || source.getConnection() == null || target.getConnection() == null) {
			return;
		}
		// A database is refused as its own target when the name and the server are the same,
		// because source and target would be one database.
		if (source.getName().equals(target.getName()) && source.getConnection().isSameServer(target.getConnection())) {
			MessageDialogs.showErrorDialog(AppWindow.getShell(), "Copy Collections", "Cannot copy database '" + source.getName()
					+ "' onto itself.");
			return;
		}

		// Each UI step of the callback is posted with asyncExec; a disposed shell ends the
		// callback before anything is posted.
		source.getConnection().loadCollections(source.getName(), true, error -> {
			if (AppWindow.getShell().isDisposed()) {
				return;
			}
			if (error != null) {
				AppWindow.getShell().getDisplay()
						.asyncExec(() -> MessageDialogs.showThrowableError(AppWindow.getShell(), "Copy Database",
								"Failed to read source collection names", error));
				return;
			}
			AppWindow.getShell().getDisplay().asyncExec(() -> {
				OpenConnectionsTreeView viewer = appWindow.getTreeView();
				// Each container of source is refreshed while the tree widget is live, then source
				// itself. The request below is then built from the loaded tree children.
				source.forEachContainer(container -> {
					if (!SwtUtils.isNullOrDisposed(viewer.getTreeViewer().getTree())) {
						viewer.getTreeViewer().refresh(container, true);
					}
				});
				viewer.getTreeViewer().refresh(source, true);

				// Collections and views are taken from the tree node's children and sent to the
				// copier together with lazy.
				CollectionRequest request = new CollectionRequest(collectNodes(source), source.getViews().getChildren());
				operationRunner.startCopy(request, target, true, lazy);
			});
		});
	}

	/**
	 * The database's collections, as loaded into its tree node; its views are copied with them but
	 * listed apart.
	 */
	private static List collectNodes(DatabaseNode node) {
		// A new list holding the collection children present at call time.
		return new ArrayList<>(node.getCollections().getChildren());
	}

	private Optional<ExportOption> askConflictResolution(MongoServerConnection connection, ConflictQuery query)
			throws OperationInterruptedException {
		String name = query.getName();
		// The validator checks a typed name against the server's databases and the names already
		// planned. The suggested name is the clashing name prefixed with Copy_of_.
		List<String> existing = connection.getDatabaseNames();
		ConflictDialog dialog = new ConflictDialog(AppWindow.getShell(),
				"Database with the name [" + name + "] already exists. Add database as a:", "Copy_of_" + name,
				NameChecks.uniqueNameValidator(existing, query.getTargetNames()),
				name, query.getSourceNode().getSettings().getName(), connection.getSettings().getName(),
				query.isMultiple());
		// A result of 0 yields an option: the typed name for create-new, otherwise the clashing
		// name with the chosen mode. A result of 7 or 1 cancels the whole run by throwing, and 9
		// or any other value skips this node.
		int open = dialog.open();
		if (open == 0) {
			if (dialog.getMode() == ExportTargetMode.CREATE_NEW_TARGET) {
				return Optional.of(new ExportOption(dialog.getValue(), ExportTargetMode.CREATE_NEW_TARGET,
						dialog.isSelected()));
			} else {
				return Optional.of(new ExportOption(name, dialog.getMode(), dialog.isSelected()));
			}
		} else if (open == 9) {
			return Optional.empty();
		} else if (open == 7 || open == 1) {
			throw new OperationInterruptedException("Database copy/Paste operation canceled by user");
		} else {
			return Optional.empty();
		}
	}

}
