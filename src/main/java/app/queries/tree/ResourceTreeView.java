/*
 * Builds the right-click menus and tracks the selection for a tree of the user's resources: saved
 * queries, tasks, connections, shared folders, invites and local git repositories. populateMenu
 * stores the target menu in contextMenu and then dispatches ContextMenuVisitor to the clicked
 * node. Each visit method hands the node to one add...Actions helper, which appends items through
 * the inherited addItem and createNodeItem. Many item handlers first check PermissionChecker, then
 * load the node's record or connection through a CompletableFuture and move dialog work back to
 * the UI thread. Sharing and git operations run on background threads and report their outcome in
 * dialogs, while updateSelection recomputes the two selection fields.
 */
package app.queries.tree;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TreeItem;
import org.pmw.tinylog.Logger;

import t3.common.licensing.ui.LicenseGate;
import app.eldanex.gui.AppWindow;
import app.eldanex.gui.MenuHelper;
import app.session.SessionManager;
import t3.eldanex.gui.bookmarks.NewBookmarkDialog;
import t3.eldanex.gui.bookmarks.OpenBookmarkDialog;
import t3.eldanex.gui.queries.QueryLibrary;
import t3.eldanex.mongodb.app.ApplicationRunner;
import t3.git.LocalGitRepo;
import t3.git.RemoteUrl;
import t3.git.GitCommands;
import t3.git.RepoDirectory;
import t3.git.CommandResult;
import t3.share.ShareResource;
import t3.share.resources.SharedResource;
import t3.sharing.service.ShareService;
import t3.share.ui.InvitationService;
import t3.share.ui.InvitesDialog;
import t3.share.ui.folders.FolderDetailsDialog;
import t3.share.ui.quickshare.QuickShareDialog;
import t3.veltavio.model.SqlConnection;
import t3.tasks.TaskDialogs;
import t3.tasks.TaskRepository;
import t3.tasks.ui.TasksTab;
import app.utils.Feature;
import app.utils.FeatureFlag;
import app.utils.PermissionChecker;
import app.utils.connman.ConnectionDescriptor;
import app.utils.connman.SqlConnectionManager;
import app.utils.connman.MongoConnectionManager;
import app.utils.connman.ConnectionMode;
import app.utils.connman.ConnectionSettings;
import t3.utils.connman.lookup.ConnectionLookup;
import t3.utils.gui.connection.TextInputDialog;
import t3.utils.gui.connection.MessageDialogs;
import t3.utils.gui.theming.Theme;
import t3.utils.bookmarks.ui.model.BookmarkEditOutcome;
import t3.utils.bookmarks.ui.model.BookmarkItem;
import t3.utils.bookmarks.ui.model.BookmarkRecord;
import t3.utils.bookmarks.ui.model.BookmarkTab;
import t3.utils.queries.bookmarks.manager.ConnectionKind;
import t3.utils.queries.bookmarks.manager.dialogs.BookmarkEditDialog;
import t3.utils.queries.bookmarks.manager.dialogs.RenameFolderDialog;
import t3.utils.swt.SwtUtils;
import t3.utils.swt.ToolBarFinder;
import t3.utils.logging.TelemetryReporter;

/**
 * A tree view whose context menu depends on the node type; tree, viewer, model, addItem,
 * createNodeItem, getMongoApp, refresh and reload are inherited from SharingTreeBase.
 */
public class ResourceTreeView extends SharingTreeBase {

	/**
	 * The menu being filled by the current populateMenu call; every ContextMenuVisitor method
	 * reads it instead of receiving the menu, so it must be assigned before dispatch.
	 */
	Menu contextMenu;
	/**
	 * True when the first selected item's node holds QueryContent; recomputed by updateSelection.
	 */
	private boolean selectedHasQuery;
	/**
	 * The selected shared folder, set only when exactly one item is selected and its data is a
	 * SharedFolderNode, otherwise null.
	 */
	private SharedFolderNode selectedFolder;

	public ResourceTreeView(AppWindow appWindow, Composite panel, Runnable callback) {

		super(appWindow, panel, ToolBarFinder.DEFAULT);
		// The border is drawn with the theme color "smooth-border", with system gray as the second
		// argument, and only the first of the four edge flags set.
		addPaintListener(
				evt -> SwtUtils.paintBorder(evt.gc, this,
						Theme.getColor("smooth-border", Display.getDefault().getSystemColor(SWT.COLOR_GRAY)),
						true, false, false, false));

		// Selection changes are handled by ResourceTreeSelectionListener, which is given this view
		// and the caller's callback.
		tree.addSelectionListener(new ResourceTreeSelectionListener(this, callback));


		TreeItemCountPainter.install(tree);

	}

	public TreeModel getModel() {
		return model;
	}

	/**
	 * @return the selected shared folder
	 */
	public SharedFolderNode getSelectedFolder() {
		return selectedFolder;
	}

	/**
	 * @return the selectedHasQuery
	 */
	public boolean isSelectedHasQuery() {
		return selectedHasQuery;
	}

	/**
	 * Both fields are reset first, so a disposed tree or an empty selection leaves them false and
	 * null. Example: two items are selected and the first is a query node; selectedHasQuery
	 * becomes true, but selectedFolder stays null because the folder check needs exactly one item.
	 */
	final void updateSelection() {

		selectedHasQuery = false;
		selectedFolder = null;
		// SWT widgets throw when used after disposal, so the method stops before getSelection.
		if (SwtUtils.isDisposed(tree)) {
			return;
		}

		TreeItem[] selection = tree.getSelection();
		if (selection.length >= 1) {
			Object o = selection[0].getData();
			// Data that is not a TreeNode leaves the flag false.
			if (o instanceof TreeNode) {
				selectedHasQuery = ((TreeNode) o).getContent() instanceof QueryContent;
			}
		}
		if (selection.length == 1) {
			Object data = selection[0].getData();
			if (data instanceof SharedFolderNode) {
				selectedFolder = (SharedFolderNode) data;
			}
		}
	}

	@Override
	public void populateMenu(Menu menu, TreeNode source) {

		// Must precede dispatch, because the visitor methods build into view.contextMenu.
		this.contextMenu = menu;
		source.dispatch(new ContextMenuVisitor(this));

	}

	/**
	 * A non-folder item gets Open (the default), Edit, the ConnectionKind items, a separator and,
	 * when TEAM_SHARING is enabled, Quick Share. A folder gets its node item and, if editable,
	 * Rename. Both kinds end with Open Query Manager when BOOKMARK_MANAGER_TAB is enabled.
	 */
	private void addItemActions(ItemNode ikg, Menu menu) {

		if (!ikg.isFolder()) {

			addOpenAction(ikg, menu);

		}

		if (ikg.isFolder()) {
			addFolderActions(ikg, menu);
		} else {

			addEditAction(ikg, menu);

			ConnectionKind.forMenu(menu, ikg.getResource(), ikg.getName()).addItems();

			MenuHelper.addTrailingSeparator(menu);

			if (FeatureFlag.TEAM_SHARING.isEnabled()) {
				// The record is loaded asynchronously and passed straight to quickShare, which
				// posts its dialog to the UI thread itself, so no runOnUiThread wrapper is used
				// here.
				addItem(menu, String.format("&Quick Share %s", ikg.getName()),
						evt -> ikg.loadRecord()
								.thenAccept((bkr) -> quickShare(bkr, ikg.getName().toString())));
			}

		}

		if (FeatureFlag.BOOKMARK_MANAGER_TAB.isEnabled()) {
			MenuHelper.addTrailingSeparator(menu);
			addItem(menu, "&Open Query Manager", evt -> appWindow.openQueryManager());

		}

	}

	/**
	 * The checks run in order: a null resource ends the action silently; if the current user owns
	 * the record, SQL_QUERY permission is also required; SAVED_QUERIES_AND_HISTORY is then
	 * required in every case. Telemetry and the record load happen only after all of these pass.
	 */
	private void addEditAction(ItemNode ikg, Menu menu) {

		addItem(menu, String.format("&Edit %s", ikg.getName()), evt -> {

			if (ikg.getResource() == null) {
				return;
			}

			// Objects.equals keeps a null user id or owner id from throwing; two nulls compare as
			// equal.
			boolean isCreatedByMe = Objects.equals(SessionManager.getInstance().getState().userId(), ikg.getResource().getRecord().getOwnerId());

			if(isCreatedByMe && !PermissionChecker.check(tree.getShell(), Feature.SQL_QUERY)){
				return;
			}

			if(!PermissionChecker.check(AppWindow.getShell(), Feature.SAVED_QUERIES_AND_HISTORY)){
				return;
			}

			TelemetryReporter.INSTANCE.logEditBookmarkOpened(BookmarkTab.MY_RESOURCES, BookmarkItem.QUERIES_CONTEXT_MENU);
			ikg.loadRecord().thenAccept(resource -> {

				// The record arrives on whatever thread completes the future, so the edit dialog
				// is built on the UI thread.
				SwtUtils.runOnUiThread(() -> {
					BookmarkEditDialog dlg = new BookmarkEditDialog(AppWindow.getShell(), resource);

					// Outcome: OK gives the dialog's own result; any other close gives
					// BOOKMARK_DELETED if the dialog reports a deletion, else BOOKMARK_NOT_SAVED.
					// One telemetry event is logged per dialog.
					BookmarkEditOutcome outcome;
					if(dlg.open() == Dialog.OK){
						outcome = dlg.getResult();
					}else if(dlg.isDeleted()){
						outcome = BookmarkEditOutcome.BOOKMARK_DELETED;
					}else{
						outcome = BookmarkEditOutcome.BOOKMARK_NOT_SAVED;
					}
					TelemetryReporter.INSTANCE.logBookmarkEdited(BookmarkTab.MY_RESOURCES, BookmarkItem.QUERIES_CONTEXT_MENU, outcome);
				});
			});

		});
	}




	/**
	 * The folder's node item becomes the default; Rename is added only for editable folders and
	 * checks SAVED_QUERIES_AND_HISTORY when clicked.
	 */
	private void addFolderActions(ItemNode ikg, Menu menu) {

		menu.setDefaultItem(createNodeItem(ikg, menu));
		if (ikg.canEdit()) {

			addItem(menu, "&Rename folder", evt -> {

				if(!PermissionChecker.check(AppWindow.getShell(), Feature.SAVED_QUERIES_AND_HISTORY)){
					return;
				}
				ikg.loadRecord()
						.thenAccept(folder -> new RenameFolderDialog(AppWindow.getShell(), folder).open());

			});

		}

	}

	/**
	 * Adds Open as the menu's default item; clicking it checks SAVED_QUERIES_AND_HISTORY, loads
	 * the record and shows OpenBookmarkDialog on the UI thread.
	 */
	private void addOpenAction(ItemNode ikg, Menu menu) {

		menu.setDefaultItem(addItem(menu, String.format("&Open %s", ikg.getName()),
				evt -> {

					if(!PermissionChecker.check(AppWindow.getShell(), Feature.SAVED_QUERIES_AND_HISTORY)){
						return;
					}

					ikg.loadRecord()
							.thenAccept((bkr) -> {

								SwtUtils.runOnUiThread(() -> {
									OpenBookmarkDialog dlg = new OpenBookmarkDialog(AppWindow.getShell(), bkr);
									// The dialog's return code is used as a tab ordinal for the
									// telemetry event.
									int tab = dlg.open();
									TelemetryReporter.INSTANCE.logBookmarkApplied(BookmarkTab.fromOrdinal(tab), BookmarkRecord.MY_QUERIES_CONTEXT_MENU);
								});

							});
				}));

	}

	/**
	 * A task folder gets its node item as default plus rename and delete labelled "folder"; a task
	 * gets the same pair labelled "task". Manage tasks is added in both cases.
	 */
	private void addTaskActions(TaskNode e, Menu menu) {


		if (e.isFolder()) {

			menu.setDefaultItem(createNodeItem(e, menu));

			addRenameDeleteActions(e, "folder", menu);

		} else {

			addRenameDeleteActions(e, "task", menu);

		}

		MenuHelper.addTrailingSeparator(menu);
		addItem(menu, "&Manage tasks", evt -> {
			TasksTab q = appWindow.getTasksTab();
			// getTasksTab may return null, in which case Manage tasks does nothing.
			if (q != null) {
				q.showTask(e.getTask());
			}
		});

	}

	/**
	 * The handler checks TASKS permission, asks for confirmation, then calls deleteTask; any
	 * exception is shown with errorMessage as its heading.
	 */
	private void addTaskCommand(Menu menu, String title, TaskNode e, String errorMessage) {
		addItem(menu, title, evt -> {

			if(!PermissionChecker.check(getShell(), Feature.TASKS)){
				return;
			}

			// confirm takes a list, so the single task is wrapped in a one-element immutable list.
			if (!TaskDialogs.confirm(List.of(e.getTask()), AppWindow.getShell())) {
				return;
			}

			try {
				TaskRepository.getInstance().deleteTask(e.getTask());
			} catch (Exception e2) {
				MessageDialogs.showException(AppWindow.getShell(), errorMessage, e2);
			}

		});
	}

	/**
	 * itemType feeds the labels and error titles; for "folder" the items read "&Rename folder" and
	 * "&Delete folder", and a failed delete reports "Failed to delete folder".
	 */
	private void addRenameDeleteActions(TaskNode e, String itemType, Menu menu) {

		addItem(menu, "&Rename " + itemType, evt -> {

			if(!PermissionChecker.check(getShell(), Feature.TASKS)){
				return;
			}

			String name = TaskDialogs.promptName(e.getTask(), getShell());
			// A null name ends the action without renaming.
			if (name == null) {
				return;
			}

			try {
				TaskRepository.getInstance().rename(e.getTask(), name);
			} catch (Exception e2) {
				// Rename failures show only the exception message, while delete failures go
				// through showException.
				MessageDialog.openError(AppWindow.getShell(), "Failed to rename " + itemType, e2.getMessage());
			}

		});

		addTaskCommand(menu, "&Delete " + itemType, e, "Failed to delete " + itemType);

	}

	/**
	 * Folders get Rename, other items get Edit; Delete and Create new connection need canEdit,
	 * Quick Share needs TEAM_SHARING and a non-folder node, and Manage connections is always
	 * added. Manage and Create load the connection before calling getMongoApp on the UI thread.
	 */
	private void addConnectionActions(ConnectionNode f, Menu menu) {

		if (f.isFolder()) {
			addConnectionRenameAction(f, menu);
		} else {
			addGitEditAction(f, menu);
		}
		if (f.canEdit()) {
			addGitDeleteAction(f, menu);
		}

		MenuHelper.addTrailingSeparator(menu);
		if (FeatureFlag.TEAM_SHARING.isEnabled()) {

			if (!f.isFolder()) {
				addItem(menu, "&Quick Share connection",
						evt -> f.loadConnection().thenAccept((gm) -> quickShare(gm, "connection")));
			}
			MenuHelper.addTrailingSeparator(menu);

		}
		addItem(menu, "&Manage connections",
				evt -> f.loadConnection().thenAccept((gm) -> SwtUtils.runOnUiThread(() -> getMongoApp().manage(gm))));


		if (f.canEdit()) {

			addItem(menu, "&Create new connection", evt -> f.loadConnection()
					.thenAccept((gm) -> SwtUtils.runOnUiThread(() -> getMongoApp().create(gm))));


		}

	}

	/**
	 * True when the node's owner root is a LocalGitRepo; used to decide whether removal is logged
	 * as git telemetry.
	 */
	private boolean isGitItem(TreeNode w){
		return w.findOwnerRoot() instanceof LocalGitRepo;
	}

	/**
	 * Requires SQL_IMPORT permission; the connection is loaded and removed on the UI thread.
	 */
	private void addGitDeleteAction(ConnectionNode f, Menu menu) {
		addItem(menu, "&Delete", evt -> {

			if(!PermissionChecker.check(AppWindow.getShell(), Feature.SQL_IMPORT)){
				return;
			}

			f.loadConnection()
					.thenAccept((gm) -> SwtUtils.runOnUiThread(() -> {
						// In stacked layout the main window shell is the dialog parent; otherwise
						// this view's shell is. Removal telemetry is logged only when removeItems
						// reports true and the node targets a LocalGitRepo.
						if(SqlConnectionManager.getInstance().removeItems(new ArrayList<>(List.of(gm)), AppWindow.getInstance().getLayoutManager().isStacked() ? AppWindow.getShell() : getShell())){
						    if(isGitItem(f)) {
								TelemetryReporter.INSTANCE.logGitRemoveItemFromRepo();
                            }
                        }
					}));

		});
	}

	/**
	 * Requires SQL_IMPORT permission and opens the editor at once, without loading the connection
	 * first.
	 */
	private void addGitEditAction(ConnectionNode f, Menu menu) {
		addItem(menu, "&Edit", evt -> {

			if(!PermissionChecker.check(AppWindow.getShell(), Feature.SQL_IMPORT)){
				return;
			}
			// The cache key must be in UUID form; UUID.fromString throws IllegalArgumentException
			// otherwise.
			SqlConnectionManager.getInstance().edit(UUID.fromString(f.getCacheKey()), SqlConnectionManager.getInstance().getParent());
		});
	}

	/**
	 * The folder's node item becomes the default; Rename needs canEdit and, when clicked,
	 * SQL_IMPORT, and passes the lookup's name supplier to rename.
	 */
	private void addConnectionRenameAction(ConnectionNode f, Menu menu) {

		menu.setDefaultItem(createNodeItem(f, menu));
		if (f.canEdit()) {
			addItem(menu, "&Rename", evt -> {

				if(!PermissionChecker.check(AppWindow.getShell(), Feature.SQL_IMPORT)){
					return;
				}
				f.loadConnection()
						.thenAccept((gm) -> SwtUtils.runOnUiThread(() -> SqlConnectionManager.getInstance().rename(gm, SqlConnectionManager.getInstance().getLookup().getNameSupplier())));

			});
		}

	}

	/**
	 * Same layout as addConnectionActions, but for connections handled by MongoConnectionManager,
	 * which open through the settings dialog.
	 */
	private void addSharedConnectionActions(SharedConnectionNode p, Menu menu) {


		if (p.isFolder()) {

			addSharedRenameAction(p, menu);

		} else {

			addSharedConnectAction(p, menu);

		}

		if (p.canEdit()) {
			addSharedDeleteAction(p, menu);
		}


		// Added unconditionally; the helper itself filters on TEAM_SHARING, canEdit and non-folder
		// nodes.
		addQuickShareConnectionAction(p, menu);

		if (p.canEdit()) {

			MenuHelper.addTrailingSeparator(menu);

			// Create passes the flags (false, true, tu, false) and Manage passes (true, false, tu,
			// true); addRemoteNodeActions uses the same pairs.
			addItem(menu, "&Create new connection", evt -> p.loadConnection()
					.thenAccept((tu) -> SwtUtils.runOnUiThread(() -> getMongoApp().openSettings(false, true, tu, false))));

		}
		addItem(menu, "&Manage connections", evt -> p.loadConnection()
				.thenAccept((tu) -> SwtUtils.runOnUiThread(() -> getMongoApp().openSettings(true, false, tu, true))));


	}

	/**
	 * Quick Share appears only with TEAM_SHARING enabled, on an editable non-folder connection,
	 * preceded by a separator.
	 */
	private void addQuickShareConnectionAction(SharedConnectionNode p, Menu menu) {
		if (FeatureFlag.TEAM_SHARING.isEnabled()) {

			if (p.canEdit() && !p.isFolder()) {
				MenuHelper.addTrailingSeparator(menu);
				addItem(menu, "&Quick Share connection",
						evt -> p.loadConnection()
								.thenAccept((tu) -> quickShare(tu, "connection")));
			}

		}
	}

	/**
	 * As in addGitDeleteAction, the dialog parent depends on the stacked layout, and git telemetry
	 * is logged only when removeItems reports true and the node lies in a LocalGitRepo.
	 */
	private void addSharedDeleteAction(SharedConnectionNode p, Menu menu) {
		addItem(menu, "&Delete", evt -> {
		    p.loadConnection()
					.thenAccept((tu) -> SwtUtils.runOnUiThread(() -> {
						if(MongoConnectionManager.getInstance().removeItems(new ArrayList<>(List.of(tu)), AppWindow.getInstance().getLayoutManager().isStacked() ? AppWindow.getShell() : getShell())){
							if(isGitItem(p)){
								TelemetryReporter.INSTANCE.logGitRemoveItemFromRepo();
							}
                        }
					}));
		});
	}

	/**
	 * Connect is the default item; a null connection is ignored, and telemetry is logged before
	 * the connection opens in MY_RESOURCES mode. Edit is added only for editable nodes and needs
	 * the cache key in UUID form.
	 */
	private void addSharedConnectAction(SharedConnectionNode p, Menu menu) {


		menu.setDefaultItem(addItem(menu, "&Connect", evt -> p.loadConnection()
				.thenAccept((tu) -> SwtUtils.runOnUiThread(() -> {
					if (tu == null) {
						return;
					}
					TelemetryReporter.INSTANCE.logOpenedConnectionFromMyConnectionResources();
					getMongoApp().openConnection(tu, true, ConnectionMode.MY_RESOURCES);
				}))));

		if (p.canEdit()) {

			addItem(menu, "&Edit", evt -> MongoConnectionManager.getInstance().edit(UUID.fromString(p.getCacheKey()), MongoConnectionManager.getInstance().getParent()));

		}

	}

	/**
	 * The folder's node item becomes the default; Rename, for editable nodes only, renames on the
	 * UI thread using the lookup's name supplier.
	 */
	private void addSharedRenameAction(SharedConnectionNode p, Menu menu) {

		menu.setDefaultItem(createNodeItem(p, menu));
		if (p.canEdit()) {
			addItem(menu, "&Rename", evt -> p.loadConnection()
					.thenAccept((tu) -> SwtUtils.runOnUiThread(() -> MongoConnectionManager.getInstance().rename(tu, MongoConnectionManager.getInstance().getLookup().getNameSupplier()))));

		}

	}

	/**
	 * The folder's node item becomes the default; Create new query is offered only for editable
	 * folders, and Open Query Manager only when BOOKMARK_MANAGER_TAB is enabled.
	 */
	private void addQueryFolderActions(QueryFolderNode queryFolder, Menu menu) {

		menu.setDefaultItem(createNodeItem(queryFolder, menu));
		if (queryFolder.canEdit()) {
			// The folder content is cast to ContainerNode; createQuery resolves a parent library
			// only for the three container types it checks.
			addItem(menu, "&Create new query", evt -> createQuery((ContainerNode) queryFolder.getContent()));
		}

		MenuHelper.addTrailingSeparator(menu);

		if (FeatureFlag.BOOKMARK_MANAGER_TAB.isEnabled()) {

			addItem(menu, "&Open Query Manager", evt -> appWindow.openQueryManager());

		}

	}

	/**
	 * The folder's node item becomes the default; Create new task needs canEdit, and both
	 * remaining actions delegate to appWindow.
	 */
	private void addTaskFolderActions(TaskFolderNode gca, Menu menu) {

		menu.setDefaultItem(createNodeItem(gca, menu));
		if (gca.canEdit()) {
			addItem(menu, "&Create new task", evt -> appWindow.openTasks());

		}
		MenuHelper.addTrailingSeparator(menu);
		addItem(menu, "&Manage tasks", evt -> appWindow.getTasksTab());

	}

	/**
	 * Menu for a remote root node. MongoConnectionsNode uses the MongoConnectionManager lookup and
	 * settings dialog; any other remote node uses SqlConnectionManager and the create/manage calls.
	 */
	private void addRemoteNodeActions(RemoteNode oz, Menu menu) {

		menu.setDefaultItem(createNodeItem(oz, menu));

		// The node type alone picks the manager whose lookup resolves the starting connection.
		boolean isMongoDB = oz instanceof MongoConnectionsNode;
		ConnectionLookup lookup = isMongoDB ? MongoConnectionManager.getInstance().getLookup() : SqlConnectionManager.getInstance().getLookup();


		// Picks the connection the create and manage actions start from, depending on the node's source
		Supplier<ConnectionDescriptor> resolver = () -> {
			TreeNode source = oz.getSource();
			// A SharedFolderNode source wins, a LocalGitRepo source comes next, and anything else
			// uses the lookup's default. Example: a node whose source is a shared folder gets
			// findByFolder for that folder.
			if (source instanceof SharedFolderNode) {
				return lookup.findByFolder(((SharedFolderNode) source).getSharedFolder());
			}
			TreeNode gitSource = oz.getSource();
			if (gitSource instanceof LocalGitRepo) {
				return lookup.findByGitItem((LocalGitRepo) gitSource);
			} else {
				return lookup.findDefault();
			}
		};
		// Each consumer casts the descriptor to its manager's type; a descriptor of another type
		// throws ClassCastException when the item is clicked.
		Consumer<ConnectionDescriptor> createAction;
		Consumer<ConnectionDescriptor> manageAction;
		if(isMongoDB) {
		    createAction = (t) -> getMongoApp().openSettings(false, true, (ConnectionSettings) t, false);
		    manageAction = (t) -> getMongoApp().openSettings(true, false, (ConnectionSettings) t, true);
        }else{
			createAction = (t) -> getMongoApp().create((SqlConnection)t);
			manageAction = (t) -> getMongoApp().manage((SqlConnection)t);
        }
		// Resolved once, while the menu is built, so both items act on the same descriptor.
		ConnectionDescriptor descriptor = resolver.get();

		if (oz.canEdit()) {

			addItem(menu, "&Create new connection",
					evt -> {
                        createAction.accept(descriptor);
                        // The source is checked again at click time; git telemetry follows the
                        // create call only for nodes under a LocalGitRepo.
                        if(oz.getSource() instanceof LocalGitRepo) {
							TelemetryReporter.INSTANCE.logGitAddItemToRepo();
                        }
                    });

		}
		MenuHelper.addTrailingSeparator(menu);
		addItem(menu, "&Manage connections", evt -> manageAction.accept(descriptor));

	}

	/**
	 * Shared folders get Rename, Manage access and invite members, and Delete for everyone; other
	 * folders get only View folder access. Leave folder is added in both cases.
	 */
	private void addSharedFolderActions(SharedFolderNode y, Menu menu) {

		menu.setDefaultItem(createNodeItem(y, menu));
		if (y.isShared()) {
			addItem(menu, "&Rename shared folder",
					evt -> renameSharedFolder(y));
		}

		addItem(menu,
				y.isShared() ? "&Manage access and invite members" : "View folder access",
				evt -> openFolderView(y));


		MenuHelper.addTrailingSeparator(menu);

		if (y.isShared()) {
			addDeleteFolderAction(y, menu);
		}
		addItem(menu, "&Leave folder",
				evt -> {

					if (MessageDialogs.confirmYesNo(AppWindow.getShell(), "Leave folder",
							"Are you sure you want to leave the folder \"" + y.getName() + "\"?")) {
						// The leave call runs on a background thread with the folder id as a hex
						// string; a false result shows a warning synchronously on the UI thread.
						CompletableFuture.supplyAsync(() -> ShareService.leaveFolder(y.getSharedFolder().getId().toHexString()))
								.thenAccept((b) -> {
									if (!b) {
										SwtUtils.runOnUiThreadSync(AppWindow.getShell(),
												() -> MessageDialogs.showWarning(AppWindow.getShell(),
														"Leaving failed",
														"Folder could not be left. Are you the only administrator of this folder?"));

									}
								});
					}

				}


		);

	}

	/**
	 * After confirmation the delete runs on a background thread, and a false result shows a
	 * warning on the UI thread.
	 */
	private void addDeleteFolderAction(SharedFolderNode y, Menu menu) {
		addItem(menu, "&Delete folder for everyone", evt -> {


			if (MessageDialogs.confirmYesNo(AppWindow.getShell(), "Delete folder",
					"Are you sure you want to permanently delete the folder \"" + y.getName() + "\" for everyone?")) {
				CompletableFuture.supplyAsync(() -> ShareService.deleteFolder(y.getSharedFolder().getId().toHexString()))
						.thenAccept((b) -> {
							if (!b) {
								SwtUtils.runOnUiThreadSync(AppWindow.getShell(),
										() -> MessageDialogs.showWarning(AppWindow.getShell(),
												"Deletion failed",
												"Folder could not be deleted. Are you not an administrator of this folder?"));

							}
						});
			}

		});


	}

	/**
	 * A null node is ignored; otherwise the details dialog opens for its shared folder.
	 */
	public void openFolderView(SharedFolderNode y) {
		if (y == null) {
			return;
		}
		FolderDetailsDialog dialog = new FolderDetailsDialog(y.getSharedFolder());
		dialog.open();
	}

	/**
	 * Every invite action goes through here, so TEAM_SHARING permission is checked at click time
	 * before the runnable runs.
	 */
	private void addGatedAction(Menu menu, String itemTitle, Runnable guardedExecutable) {
		addItem(menu, itemTitle, evt -> {

			if(!PermissionChecker.check(AppWindow.getShell(), Feature.TEAM_SHARING)){
				return;
			}

			guardedExecutable.run();
		});
	}

	/**
	 * Item order: Review, separator, Accept, Decline.
	 */
	private void addInviteActions(Menu menu, Runnable reviewInvite,
                                  Runnable acceptInvite, Runnable declineInvite) {

		addGatedAction(menu, "Review invite", reviewInvite);

		MenuHelper.addTrailingSeparator(menu);
		addGatedAction(menu, "Accept invite", acceptInvite);
		addGatedAction(menu, "Decline invite", declineInvite);

	}

	/**
	 * Binds the three invite actions to the quick share methods of the invite source.
	 */
	private void addInviteSourceActions(Menu menu, InviteSource source) {
		addInviteActions(menu, source::showQuickShareDetails, source::acceptQuickShare,
				source::declineQuickShare);

	}

	/**
	 * Binds the same three invite actions to the quick share methods of the resource node.
	 */
	private void addResourceInviteActions(Menu menu, ResourceNode resource) {
		addInviteActions(menu, resource::showQuickShareDetails, resource::acceptQuickShare,
				resource::declineQuickShare);

	}

	final void addDeclineAllQuickShare(Menu menu) {
		addGatedAction(menu, "Decline all invites",
				InvitationService.INSTANCE::declineAllQuickShareInvitations);

	}

	/**
	 * Review opens InvitesDialog; Accept all and Decline all call InvitationService for shared
	 * folder invitations, each behind the TEAM_SHARING check.
	 */
	final void addFolderInviteActions(Menu menu) {
		addGatedAction(menu, "Review invites",
				() -> new InvitesDialog(AppWindow.getShell()).open());

		MenuHelper.addTrailingSeparator(menu);

		addGatedAction(menu, "Accept all invites",
				InvitationService.INSTANCE::acceptAllSharedFolderInvitations);

		addGatedAction(menu, "Decline all invites",
				InvitationService.INSTANCE::declineAllSharedFolderInvitations);

	}

	/**
	 * TEAM_SHARING permission is checked first, then the license gate. When the gate fails, a
	 * warning appears only if the user is not authenticated, and the method returns either way.
	 * The dialog itself is posted to the UI thread with runOnUiThreadAsync.
	 */
	public void quickShare(ShareResource resource, String resourceTypeName) {

		Shell shell = AppWindow.getShell();
		if(!PermissionChecker.check(shell, Feature.TEAM_SHARING)){
			return;
		}

		if(!LicenseGate.check(shell, "Quick Share " + resourceTypeName, "Quick Share a " + resourceTypeName, "quick share resource")){
			if(!ShareService.isAuthenticated()){
				MessageDialogs.showWarningOptional(shell, "Team Sharing not available", "Team Sharing is currently only available to users of account-based licenses. Please sign in to a Contoso Account which has a license associated with it.", false);
			}
			return;
		}


		SwtUtils.runOnUiThreadAsync(shell, () -> new QuickShareDialog(AppWindow.getShell(), resource).open());
	}

	/**
	 * The prompt starts with the folder's current name and uses ConnectionKind's validator. The
	 * rename runs through runOffloadedDefault under BusyIndicator, and a null result from
	 * renameFolder counts as failure.
	 */
	private void renameSharedFolder(SharedFolderNode y) {
		TextInputDialog dialog = new TextInputDialog(AppWindow.getShell(), "Rename shared folder",
				"Type the new name for the shared folder", y.getSharedFolder().getName(),
				ConnectionKind.createValidator(), true);

		if(dialog.open() == Dialog.OK){

			// A lambda can only capture effectively final locals, so the outcome is passed back
			// through an AtomicBoolean.
			AtomicBoolean result = new AtomicBoolean(true);
			BusyIndicator.showWhile(AppWindow.getShell().getDisplay(),
					() -> ApplicationRunner.runOffloadedDefault(() -> {

						if(ShareService.renameFolder(y.getSharedFolder().getId().toHexString(), dialog.getValue()) == null){
							result.set(false);
						}else{
							result.set(true);
						}

			}));

			if(!result.get()){
				// The message uses the folder's name as read after the rename call.
				MessageDialogs.showErrorDialog(AppWindow.getShell(), "Renaming Folder Failed", "The folder \"" + y.getSharedFolder().getName() + "\" could not be renamed.");

			}
		}
	}

	private void createQuery(ContainerNode lx) {

		if(!PermissionChecker.check(AppWindow.getShell(), Feature.SAVED_QUERIES_AND_HISTORY)){
			return;
		}

		// Only the local root, shared folders and git repositories resolve to a parent library;
		// other containers make Create new query do nothing.
		SharedResource parentResource = null;
	   if(lx instanceof LocalResourcesNode){
		   parentResource = QueryLibrary.getDefault().getResource();
	   }else if(lx instanceof SharedFolderNode){
		   parentResource = QueryLibrary.forFolder(((SharedFolderNode)lx).getSharedFolder()).getResource();
	   }else if(lx instanceof LocalGitRepo){
		   parentResource = QueryLibrary.forRepository((LocalGitRepo) lx).getResource();
	   }
		if(parentResource != null){
			NewBookmarkDialog addDlg = new NewBookmarkDialog(AppWindow.getShell(), parentResource);
			// addDlg.open() runs only if logBookmarkAdded invokes the supplier, which reports
			// whether the user pressed OK.
			TelemetryReporter.INSTANCE.logBookmarkAdded(BookmarkTab.MY_RESOURCES, BookmarkItem.NEW_QUERY_CONTEXT_MENU, () -> addDlg.open() == Dialog.OK);
		}

	}

	@Override
	public void setBackground(Color color) {
		super.setBackground(color);
		// The tree gets the same color, so it matches the view.
		tree.setBackground(color);
	}


	/**
	 * The validator rejects a null or blank URL with a message and returns null for any other
	 * input. The remote is added on a background thread, and its result is shown on the UI thread.
	 */
	final void addGitRemote(RepoDirectory repo) {
		TextInputDialog dlg = new TextInputDialog(
				AppWindow.getShell(),
				"Add Git Remote",
				"Enter the remote repository URL",
				"",
				url -> {
					return (url == null || url.isBlank()) ? "URL cannot be empty" : null;
				},
				true);

		if (dlg.open() == Dialog.OK) {
			RemoteUrl remote = new RemoteUrl(dlg.getValue());
			CompletableFuture.supplyAsync(() -> GitCommands.addRemote(repo, remote))
					.thenAccept(result -> SwtUtils.runOnUiThreadAsync(AppWindow.getShell(), () -> {
						if (result.isSuccess()) {
							// The message names the remote 'origin' whatever name RemoteUrl gives
							// it.
							MessageDialogs.showInfo(AppWindow.getShell(), "Remote Added",
									"Git remote 'origin' has been added successfully.");
						} else {
							MessageDialogs.showErrorDialog(AppWindow.getShell(), "Failed to Add Remote",
									result.getMessage());
						}
					}));
		}
	}

	private void runAndReport(String opName, Supplier<CommandResult> opCall, Runnable onFinish) {
		// Same as the four-argument form, with no success callback.
		runAndReport(opName, opCall, onFinish, null);
	}

	/**
	 * opCall runs on a background thread; the UI shell is captured first. On success an info
	 * dialog appears and then onSuccess runs; on failure an error dialog appears. onFinish runs
	 * after either. Example: a failed Fetch shows "Fetch failed" with the command's message, then
	 * refreshes the repository.
	 */
	private void runAndReport(String opName, Supplier<CommandResult> opCall, Runnable onFinish,
			Runnable onSuccess) {
		Shell shell = AppWindow.getShell();
		CompletableFuture.supplyAsync(opCall)
				.thenAccept(result -> SwtUtils.runOnUiThreadAsync(shell, () -> {
					if (result.isSuccess()) {
						MessageDialogs.showInfo(shell, opName + " succeeded", result.getMessage());
						if (onSuccess != null) {
							onSuccess.run();
						}
					} else {
						MessageDialogs.showErrorDialog(shell, opName + " failed", result.getMessage());
					}
					onFinish.run();
				}))
				.exceptionally(ex -> {
					Logger.error(ex, "{} failed unexpectedly", opName);
					return null;
				});
	}

	/**
	 * Fills the context menu with the actions of the node it is opened on.
	 */
	static final class ContextMenuVisitor implements NodeVisitor {

		/**
		 * The outer view, whose private menu builders each visit method calls.
		 */
		private final ResourceTreeView view;

		ContextMenuVisitor(ResourceTreeView view) {
			this.view = view;
		}

		@Override
		public void visitConnection(LocalResourcesNode localResources) {
			// The local root gets only its node item as the default.
			view.contextMenu.setDefaultItem(view.createNodeItem(localResources, view.contextMenu));
		}

		@Override
		public void visitNodeType(SharedFolderNode folder) {
			view.addSharedFolderActions(folder, view.contextMenu);
		}

		@Override
		public void visitConnectionsFolder(MongoConnectionsNode connectionsNode) {
			view.addRemoteNodeActions(connectionsNode, view.contextMenu);
		}

		@Override
		public void visitSqlConnectionsFolder(SqlConnectionsNode sqlNode) {
			view.addRemoteNodeActions(sqlNode, view.contextMenu);
		}

		@Override
		public void visitTasksFolder(TaskFolderNode taskFolder) {
			view.addTaskFolderActions(taskFolder, view.contextMenu);
		}

		@Override
		public void visitQueryFolder(QueryFolderNode queryFolder) {
			view.addQueryFolderActions(queryFolder, view.contextMenu);
		}

		@Override
		public void visitSharedConnection(SharedConnectionNode connection) {
			view.addSharedConnectionActions(connection, view.contextMenu);
		}

		@Override
		public void visitConnectionNode(ConnectionNode connectionNode) {
			view.addConnectionActions(connectionNode, view.contextMenu);
		}

		@Override
		public void visitResource(TaskNode taskNode) {
			view.addTaskActions(taskNode, view.contextMenu);
		}

		@Override
		public void visitSavedQuery(ItemNode itemNode) {
			view.addItemActions(itemNode, view.contextMenu);
		}

		@Override
		public void visitTeamSharing(TeamSharingNode teamSharing) {
			// Reload is the only item and the default for the team sharing node.
			view.contextMenu.setDefaultItem(view.addItem(view.contextMenu, "&Reload shared folders", evt -> teamSharing.reload()));
		}

		@Override
		public void visitInvitesNode(InvitesNode invites) {
			view.contextMenu.setDefaultItem(view.createNodeItem(invites, view.contextMenu));
			MenuHelper.addTrailingSeparator(view.contextMenu);
			view.addFolderInviteActions(view.contextMenu);
		}

		@Override
		public void visitSharedResource(SharedResourceNode sharedResourceNode) {
			view.contextMenu.setDefaultItem(view.createNodeItem(sharedResourceNode, view.contextMenu));
			MenuHelper.addTrailingSeparator(view.contextMenu);
			view.addDeclineAllQuickShare(view.contextMenu);
		}

		@Override
		public void visitInviteSource(InviteSource inviteSource) {
			view.addInviteSourceActions(view.contextMenu, inviteSource);
		}

		@Override
		public void visitResourceNode(ResourceNode resourceNode) {
			// Nodes that are not quick shares get no items from this visitor.
			if (resourceNode.isQuickShare()) {
				view.addResourceInviteActions(view.contextMenu, resourceNode);
			}
		}

		@Override
		public void visitAccessManager(AccessManagerFolderNode accessManager) {
			view.contextMenu.setDefaultItem(view.createNodeItem(accessManager, view.contextMenu));
		}

		/** A local git repository: fetch, pull and push its changes, add its remote, or remove it from the tree. */
		@Override
		public void visit(LocalGitRepo repository) {
			Menu menu = view.contextMenu;
			// Built once from the repository path and shared by every git action below.
			RepoDirectory directory = new RepoDirectory(repository.getPath());
			// Refreshes only this repository's viewer element; passed as onFinish, so it runs
			// after both success and failure.
			Runnable showStatus = () -> view.viewer.refresh(repository);
			menu.setDefaultItem(view.createNodeItem(repository, menu));
			MenuHelper.addTrailingSeparator(menu);
			view.addItem(menu, "&Fetch", evt -> view.runAndReport("Fetch", () -> {
				CommandResult result = GitCommands.fetch(directory);
				if (result.isSuccess()) {
					// The behind count is stored before the result is returned, so the refresh
					// that follows shows it.
					repository.setStatus(result.behindCount());
				}
				return result;
			}, showStatus));
			view.addItem(menu, "&Pull", evt -> view.runAndReport("Pull", () -> GitCommands.pull(directory), showStatus,
					() -> {
						repository.setStatus(0);
						view.refresh();
					}));
			view.addItem(menu, "&Commit and push", evt -> view.runAndReport("Commit and push", () -> GitCommands.sync(directory), showStatus));
			view.addItem(menu, "Add Git &remote", evt -> view.addGitRemote(directory));
			MenuHelper.addTrailingSeparator(menu);
			// After confirmation the repository is unregistered, telemetry is logged and the view
			// reloads; a declined prompt changes nothing.
			view.addItem(menu, "Re&move repository", evt -> {
				if (MessageDialogs.confirmYesNo(AppWindow.getShell(), "Remove repository",
						"Remove the repository \"" + repository.getName() + "\" from My resources? Its files stay on disk.")) {
					repository.unregister();
					TelemetryReporter.INSTANCE.logGitRemoveRepo();
					view.reload();
				}
			});
		}
	}
}
