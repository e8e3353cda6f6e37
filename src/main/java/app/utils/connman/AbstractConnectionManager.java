/*
 * Shows a dialog for managing database connections as a tree with a toolbar and a context menu;
 * each action works on the current tree selection and delegates to the ConnectionStore that a
 * subclass supplies through getManager. Every selection change runs updateState, which builds one
 * TreeMenuState snapshot and sets the toolbar items and the OK button from it. Connecting first
 * tries the rules, then an optional connection factory, then the store with a progress dialog. The
 * resulting future is awaited off the UI thread, and a non-null connection closes the dialog with
 * OK. Expanded folders are restored after creation, and column widths are saved on close.
 */
package app.utils.connman;

import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.concurrent.ConcurrentUtils;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.jetbrains.annotations.NotNull;
import org.pmw.tinylog.Logger;

import app.eldanex.gui.AppWindow;
import app.eldanex.gui.GlobalToolBar;
import app.eldanex.gui.IconSettings;
import app.eldanex.gui.MenuHelper;
import t3.share.gui.actions.TeamSharingLauncher;
import app.queries.tree.AccessManagerFolderNode;
import app.queries.tree.ResourceNode;
import app.queries.tree.TreeModel;
import app.queries.tree.TreeNode;
import app.utils.BackgroundTask;
import app.utils.Feature;
import app.utils.FeatureFlag;
import app.utils.PermissionChecker;
import app.utils.PlatformUtils;
import t3.utils.telemetry.TelemetryClient;
import t3.utils.gui.ActionMenuItem;
import t3.utils.gui.connection.AutoSizedDialog;
import t3.utils.gui.connection.MessageDialogs;
import t3.utils.gui.icons.IconKey;
import t3.utils.gui.icons.IconRegistry;
import t3.utils.keys.KeyBindings;
import t3.utils.actions.MenuAction;
import t3.utils.shortcuts.ShortcutRegistry;
import t3.utils.shortcuts.ShortcutTable;
import t3.utils.logging.TelemetryReporter;
import t3.utils.settings.AiSettingsChecker;
import t3.utils.settings.SettingsStore;
import t3.utils.swt.ColorMenus;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.GridLayoutBuilder;
import t3.utils.swt.SwtUtils;
import t3.utils.swt.ToolBarFinder;
import t3.utils.text.Escapers;

/**
 * Subclasses supply the tree widget, the store, the settings key for expanded folders and the
 * column-width persistence; the rest of the dialog's behaviour is built here from those four
 * pieces.
 */
public abstract class AbstractConnectionManager extends AutoSizedDialog {
    /**
     * Result of a successful connect. awaitConnection sets it from the future, and callers read it
     * through getConnection after the dialog closes with OK; it stays null until then.
     */
    protected DatabaseConnection connection = null;

    private Composite dialogComposite;
    private Composite toolBarComposite;
    protected FilterPanel connectionTree;
    protected CompassTreeFilter navigator;
    private ToolBar toolBar;
    private ToolItem connectItem;
    private ToolItem newFolderItem;

    private ToolItem newSharedFolderItem;
    private ToolItem editItem;
    private ToolItem deleteItem;
    private ToolItem duplicateItem;
    private ToolItem toUriItem;
    private ToolItem importItem;
    private ToolItem exportItem;

    /**
     * Checked in list order: the first rule that matches a node decides its highlight colour and,
     * in applyRules, takes over the connect. The colour lambdas skip a null list.
     */
    private List<ConnectionRule> rules = new ArrayList<>();
    /**
     * Optional. When set, connectionFor asks it for a ready connection by node id, and a non-null
     * result skips the store's connect and its progress dialog.
     */
    private Function<UUID, DatabaseConnection> connectionFactory;

    static String lastTitle;
    /**
     * Preselected node given through setSelection before the tree exists. getSelection returns it
     * while connectionTree is null, createDialogArea selects it later, and afterCreate adds its id
     * to the expanded keys if it is a folder.
     */
    private ConnectionDescriptor selection;
    /**
     * When false, the OK button is hidden, connect returns at once and the context menu's Connect
     * item is disabled.
     */
    private boolean enabled;
    /**
     * Widths keyed by column header text, as loaded by restoreColumnWidths; saveColumnWidths
     * starts from a copy of this map, so entries for headers that are not in the tree keep their
     * value.
     */
    protected Map<String, Integer> columnWidths;

    /**
     * Created only when the ROBO flag is on; otherwise it is never assigned.
     */
    private Label countLabel;

    public AbstractConnectionManager(final Shell shell) {
        super(shell);
        this.enabled = true;
    }

    /**
     * Recomputes the enabled state of every toolbar item and of OK from the current selection. It
     * runs on each tree selection change and after most actions, including from asyncExec
     * callbacks and the progress dialog's dispose handler. It therefore returns early once the
     * shell is disposed.
     */
    void updateState(final boolean afterCreate) {
        if (SwtUtils.isDisposed(getShell())) {
            return;
        }

        // One snapshot is shared by all the checks below, so every item is judged on the same
        // selection.
        final TreeMenuState menuState = new TreeMenuState(this, afterCreate);

        SwtUtils.setItemEnabled(connectItem, canConnect(menuState));
        SwtUtils.setItemEnabled(newFolderItem, canCreateFolder(menuState));
        // The shared-folder button is enabled for any selection except one that includes a shared
        // item.
        SwtUtils.setItemEnabled(newSharedFolderItem, !menuState.sharedSelected);
        SwtUtils.setItemEnabled(editItem, canEdit(menuState));
        SwtUtils.setItemEnabled(deleteItem, menuState.hasSelection && !menuState.readOnly && menuState.modifiable);
        SwtUtils.setItemEnabled(duplicateItem, canDuplicate(menuState));
        SwtUtils.setItemEnabled(importItem, canImport(menuState));
        SwtUtils.setItemEnabled(exportItem, canExport(menuState));
        SwtUtils.setItemEnabled(toUriItem, canToUri(menuState));

        // OK is hidden entirely while the manager is disabled through setEnabled.
        getButton(IDialogConstants.OK_ID).setVisible(isEnabled());
        if (FeatureFlag.ROBO.isEnabled()) {
            getButton(IDialogConstants.OK_ID).setEnabled(menuState.hasSelection && !menuState.folderSelected && isEnabled());
        } else {
            getButton(IDialogConstants.OK_ID).setEnabled(menuState.singleSelection && !menuState.folderSelected && isEnabled());
        }
    }

    /**
     * A shared item can be edited only if it is a single, writable non-folder. A local item must
     * be single and writable, and a group also has to be modifiable. Example: one local, writable
     * group that is not modifiable gives false.
     */
    private boolean canEdit(TreeMenuState menuState) {
        if (menuState.sharedSelected) {
            return menuState.singleSelection && !menuState.readOnly && !menuState.folderSelected;
        } else {
            return menuState.singleSelection && !menuState.readOnly && (!menuState.groupSelected || menuState.modifiable);
        }
    }

    /**
     * Import needs a modifiable local selection, the same test that canConnect uses for the
     * new-connection button.
     */
    private boolean canImport(TreeMenuState menuState) {
        return menuState.modifiable && menuState.localSelected;
    }

    /**
     * Exactly one writable, local, non-shared connection; this matches duplicateSelected, which
     * ignores every selection whose size is not one.
     */
    private boolean canDuplicate(TreeMenuState menuState) {
        return menuState.singleSelection && !menuState.folderSelected && !menuState.readOnly && !menuState.sharedSelected && menuState.localSelected;
    }

    /**
     * Several items and folders are allowed here because exportSelected expands each folder into
     * the connections below it.
     */
    private boolean canExport(TreeMenuState menuState) {
        return menuState.hasSelection && !menuState.readOnly && !menuState.sharedSelected;
    }

    /**
     * Needs one non-folder item, since exportUri acts only when exactly one item is selected.
     */
    private boolean canToUri(TreeMenuState menuState) {
        return menuState.singleSelection && !menuState.folderSelected && !menuState.readOnly && !menuState.sharedSelected;
    }

    private boolean canCreateFolder(TreeMenuState menuState) {
        return menuState.singleSelection && !menuState.sharedSelected;
    }

    /**
     * Governs the toolbar's new-connection button, which creates a connection next to or inside
     * the selection.
     */
    private boolean canConnect(TreeMenuState menuState) {
        return menuState.modifiable && menuState.localSelected;
    }

    @Override
    protected void afterCreate() {
        final SettingsStore settings = AiSettingsChecker.getInstance().getSettingsStore();
        final Set<String> expanded = settings.getValues(getStorageKey());
        if (expanded == null) {
            navigator.expandDefaults();
        } else {
            // A new set is built, so adding the preselected folder's id leaves the stored set
            // untouched.
            final Set<String> keys = expanded == null ? new HashSet<>() : new HashSet<>(expanded);
            if (selection != null && selection.isFolder()) {
                keys.add(selection.getId().toString());
            }

            // runIfAlive skips the update if the tree was disposed before loading finished. The
            // keys are set before the first match is selected and the filter is applied.
            connectionTree.loadAsync().thenRun(() -> SwtUtils.runIfAlive(connectionTree, () -> {
                connectionTree.setKeys(keys);
                connectionTree.selectFirstMatch();
                connectionTree.applyFilter();
            }));

            // Cleared at once rather than after the asynchronous load completes.
            settings.clear(getStorageKey());
        }
        updateState(true);

        // Cancel is labelled Close because cancelPressed closes the dialog whenever no connect is
        // running.
        final Button button = getButton(IDialogConstants.CANCEL_ID);
        button.setText("Close");

        // This must run after createDialogArea, because it writes the widths into connectionTree.
        restoreColumnWidths();
    }

    @Override
    protected Control createDialogArea(final Composite parent) {

        // Adds a ClipboardConnectionListener to the shell when one exists; installShellListener
        // does nothing when there is no shell.
        installShellListener();

        dialogComposite = (Composite)super.createDialogArea(parent);
        // Size hint is 750 by 300 on Linux and 700 by 300 elsewhere.
        dialogComposite.setLayoutData(GridDataBuilder.create()
                .fill(true, true)
                .hint(PlatformUtils.isLinux() ? 750 : 700, 300)
                .build());
        dialogComposite.setLayout(GridLayoutBuilder.create()
                .margins(0,0)
                .spacing(0,0)
                .build());

        createToolBarComposite();
        createToolBar();
        addToolBarItems(toolBar);

        connectionTree = createConnectionTree(dialogComposite);
        connectionTree.setLayoutData(GridDataBuilder.create().span(1, 1).fill(true, true).build());

        // One system colour is shared by every rule-matched node.
        final Color colorHighlight = Display.getCurrent().getSystemColor(SWT.COLOR_DARK_GRAY);
        // Rule-matched nodes are drawn in dark gray, and all other nodes keep the default colour
        // the tree passes in.
        connectionTree.setColorOverride((node, defaultColor) -> {
            Color color = defaultColor;
            // Highlight nodes that match a connection rule.
            if (rules != null && rules.stream().anyMatch(rule -> rule.matches(node))) {
                color = colorHighlight;
            }
            return color;
        });

        // Returns the colour of the first matching rule, or null when no rule matches or no rules
        // are set.
        connectionTree.setColorProvider(node -> {
            if (rules != null) {
                for (final ConnectionRule rule : rules) {
                    if (rule.matches(node)) {
                        return rule.color(node);
                    }
                }
            }
            return null;
        });

        // The tree calls back into the dialog: selection changes refresh state, activation
        // connects, the delete request removes items and menu opening rebuilds the context menu.
        connectionTree.setSelectionListener(this::updateState);
        connectionTree.setOnActivate(this::connectSelected);
        connectionTree.setOnDelete(this::deleteSelected);
        connectionTree.setMenuFiller(this::fillContextMenu);
        navigator = connectionTree.getNavigator();

        // The preselection is applied asynchronously, after the current UI work finishes.
        SwtUtils.asyncExec(parent, () -> {
            if (selection != null) {
                selectItems(Collections.singletonList(selection));
            }
        });

        createCountLabel();

        registerKeyBindings();

        // The tree receives focus so that its registered shortcuts work as soon as the dialog
        // opens.
        connectionTree.getTree().forceFocus();

        return dialogComposite;
    }

    private void createToolBarComposite() {
        // Holds only the toolbar; it fills horizontally but not vertically, so the tree below
        // takes the extra height.
        toolBarComposite = new Composite(dialogComposite, SWT.NONE);
        toolBarComposite.setLayout(GridLayoutBuilder.create()
                .margins(0,0)
                .extendedMargins(10,1,8, 0)
                .numColumns(1)
                .build());
        toolBarComposite.setLayoutData(GridDataBuilder.create().fill(true, false).build());
    }

    private void createCountLabel() {
        // Only ROBO mode shows the connection count, in its own composite below the tree.
        if (FeatureFlag.ROBO.isEnabled()) {
            final Composite labelComp = SwtUtils.createComposite(dialogComposite, 1, false, false, false, false);
            labelComp.setLayout(GridLayoutBuilder.create().margins(10, 5).spacing(0, 0).build());

            countLabel = new Label(labelComp, SWT.NONE);
            countLabel.setText(connectionCountText());
        }
    }

    /**
     * Called after create, delete, duplicate and import. It is skipped when the label is disposed.
     */
    private void updateCountLabel() {
        if (!SwtUtils.isDisposed(countLabel)) {
            countLabel.setText(connectionCountText());
        }
    }

    /**
     * Counts the connections of the MongoConnectionManager singleton whose parent id is non-null,
     * not those of getManager. Example: three connections, two of them inside a parent, gives "2
     * of 3 connections added".
     */
    private String connectionCountText() {
        return MongoConnectionManager.getInstance().getConnections()
                .stream().filter(connection -> connection.getParentId() != null).count() + " of 3 connections added";
    }

    /**
     * One ShortcutTable is registered on both the tree and the toolbar, so the shortcuts work
     * whichever of them has focus.
     */
    private void registerKeyBindings() {
        final ShortcutTable binder = new ShortcutTable();
        final Tree tree = connectionTree.getTree();

        binder.action(MenuAction.GENERAL_SELECT_ALL).run(this::selectAll);
        binder.register(KeyBindings.connectShortcut()).run(this::connectSelected);
        // The remove shortcut runs only while the Delete toolbar item exists and is enabled, so it
        // follows the same rules that updateState applies.
        binder.action(MenuAction.GENERAL_REMOVE_ITEM)
                .enabledWhen(() -> SwtUtils.isValid(deleteItem) && deleteItem.getEnabled())
                .run(this::deleteSelected);
        binder.action(MenuAction.GENERAL_EXPAND_ALL).run(navigator::expandAll);
        binder.action(MenuAction.GENERAL_COLLAPSE_ALL).run(navigator::collapseAll);

        // Tree bindings
        ShortcutRegistry.register(tree, binder);

        // Toolbar + its children
        ShortcutRegistry.register(toolBar, binder);
    }

    /**
     * The toolbar implementation depends on the ENTERPRISE_GLOBAL_TOOLBAR flag; recreateToolBar
     * calls this again on Linux, so the layout data is applied each time.
     */
    private void createToolBar() {
        if (FeatureFlag.ENTERPRISE_GLOBAL_TOOLBAR.isEnabled()) {
            toolBar = (ToolBar) ToolBarFinder.ENTERPRISE.create(toolBarComposite);
        } else {
            toolBar = (ToolBar) ToolBarFinder.LEGACY.create(toolBarComposite);
        }
        toolBar.setLayoutData(GridDataBuilder.fillDefaults()
                .align(4,4)
                .span(1, 1)
                .fill(true, false)
                .build());
    }

    /**
     * The enterprise flag takes precedence over ROBO, and it is the same flag that createToolBar
     * checks, so the items always match the toolbar kind.
     */
    private void addToolBarItems(final ToolBar toolBar) {
        if (FeatureFlag.ENTERPRISE_GLOBAL_TOOLBAR.isEnabled()) {
            addEnterpriseItems(toolBar);
        } else if (FeatureFlag.ROBO.isEnabled()) {
            addRoboItems(toolBar);
        } else {
            addStandardItems(toolBar);
        }
    }

    /**
     * The standard layout is the only one with both folder buttons alongside To URI. Its wide
     * spacers are 25 pixels on Mac and 30 elsewhere.
     */
    private void addStandardItems(final ToolBar toolBar) {
        addConnectItem(toolBar, "&New connection", GlobalToolBar.loadIcon(IconKey.ConnectionManagerNewConnection));
        addPlatformSeparator(toolBar);

        addNewSharedFolderItem(toolBar);
        addNewFolderItem(toolBar);
        addSeparatorControl(SwtUtils.createSeparator(toolBar, PlatformUtils.isMac() ? 25 : 30, false).getControl());
        addEditItem(toolBar, GlobalToolBar.loadIcon(IconKey.ConnectionManagerEdit));
        addPlatformSeparator(toolBar);
        addDuplicateItem(toolBar, GlobalToolBar.loadIcon(IconKey.ConnectionManagerClone));
        addDeleteItem(toolBar, GlobalToolBar.loadIcon(IconKey.ConnectionManagerDelete));
        addPlatformSeparator(toolBar);
        addSeparatorControl(SwtUtils.createSeparator(toolBar, PlatformUtils.isMac() ? 25 : 30, false).getControl());
        addImportItem(toolBar, GlobalToolBar.loadIcon(IconKey.ConnectionManagerImportConnection));
        addPlatformSeparator(toolBar);
        addExportItem(toolBar, GlobalToolBar.loadIcon(IconKey.ConnectionManagerExportConnection));
        addPlatformSeparator(toolBar);
        addToUriItem(toolBar, GlobalToolBar.loadIcon(IconKey.ConnectionManagerExportToUri));
    }



    /**
     * ROBO adds no folder buttons and uses ROBO icons; the rest follows the standard layout.
     */
    private void addRoboItems(final ToolBar toolBar) {
        addConnectItem(toolBar, "&New connection", GlobalToolBar.loadIcon(IconKey.CreateNewConnection));
        addPlatformSeparator(toolBar);

        addSeparatorControl(SwtUtils.createSeparator(toolBar, PlatformUtils.isMac() ? 25 : 30, false).getControl());
        addEditItem(toolBar, GlobalToolBar.loadIcon(IconKey.RoboConnectionManagerEdit));
        addPlatformSeparator(toolBar);
        addDuplicateItem(toolBar, GlobalToolBar.loadIcon(IconKey.Duplicate));
        addDeleteItem(toolBar, GlobalToolBar.loadIcon(IconKey.Delete));
        addPlatformSeparator(toolBar);
        addSeparatorControl(SwtUtils.createSeparator(toolBar, PlatformUtils.isMac() ? 25 : 30, false).getControl());
        addImportItem(toolBar, GlobalToolBar.loadIcon(IconKey.RoboConnectionManagerImportConnection));
        addPlatformSeparator(toolBar);
        addExportItem(toolBar, GlobalToolBar.loadIcon(IconKey.RoboConnectionManagerExportConnection));
        addPlatformSeparator(toolBar);
        addToUriItem(toolBar, GlobalToolBar.loadIcon(IconKey.RoboConnectionManagerExportToUri));
    }

    /*
     * Add the selection attachment to the separator control
     */
    private void addSeparatorControl(final Control control) {
        // Attaches GlobalToolBar's view menu to the separator, with recreateToolBar as the action
        // that rebuilds the items.
        GlobalToolBar.attachViewMenu(control, false, this::recreateToolBar);
    }

    /**
     * The enterprise layout has no separators and no To URI item.
     */
    private void addEnterpriseItems(final ToolBar toolBar) {
        addConnectItem(toolBar, "&New local connection", GlobalToolBar.loadIcon(IconKey.CreateNewConnection));
        addNewFolderItem(toolBar);
        addNewSharedFolderItem(toolBar);

        addEditItem(toolBar, GlobalToolBar.loadIcon(IconKey.RoboConnectionManagerEdit));
        addDuplicateItem(toolBar, GlobalToolBar.loadIcon(IconKey.Duplicate));
        addDeleteItem(toolBar, GlobalToolBar.loadIcon(IconKey.Delete));

        addImportItem(toolBar, GlobalToolBar.loadIcon(IconKey.RoboConnectionManagerImportConnection));
        addExportItem(toolBar, GlobalToolBar.loadIcon(IconKey.RoboConnectionManagerExportConnection));
    }

    /**
     * Delete, Duplicate and Edit start disabled until the first updateState decides from the
     * selection.
     */
    private void addDeleteItem(final ToolBar toolBar, final Image image) {
        deleteItem = addToolItem(toolBar, "&Delete", image, this::deleteSelected);
        SwtUtils.setItemEnabled(deleteItem, false);
    }

    private void addDuplicateItem(final ToolBar toolBar, final Image image) {
        duplicateItem = addToolItem(toolBar, "&Duplicate", image, this::duplicateSelected);
        SwtUtils.setItemEnabled(duplicateItem, false);
    }

    private void addEditItem(final ToolBar toolBar, final Image image) {
        editItem = addToolItem(toolBar, "&Edit", image, this::editSelected);
        SwtUtils.setItemEnabled(editItem, false);
    }

    /**
     * Runs promptNewFolder, which places the folder beside or inside the current selection.
     */
    private void addNewFolderItem(final ToolBar toolbar) {
        newFolderItem = addToolItem(toolbar, "New folder", GlobalToolBar.loadIcon(IconKey.ConnectionManagerNewGroup),
                this::promptNewFolder);
    }

    /**
     * Present only with TEAM_SHARING on; the button launches TeamSharingLauncher instead of
     * creating a folder here.
     */
    private void addNewSharedFolderItem(final ToolBar toolbar) {
        if (FeatureFlag.TEAM_SHARING.isEnabled()) {
            newSharedFolderItem = addToolItem(toolbar, "New shared folder", GlobalToolBar.loadIcon(IconKey.TeamSharingFolderBig),
                        () -> new TeamSharingLauncher().launch("Connection Manager"));
        }
    }

    /**
     * The button runs getSelectionOrFolder, which creates a new connection and opens its editor.
     */
    private void addConnectItem(final ToolBar toolBar, final String name, final Image image) {
        connectItem = addToolItem(toolBar, name, image, this::getSelectionOrFolder);
    }

    /**
     * Text is set only when IconSettings.isShowIcons is true; the image is always set. Clicks go
     * through a ToolItemSelectionListener that holds this dialog and the action.
     */
    private ToolItem addToolItem(final ToolBar toolBar, final String name, final Image image, final Runnable action) {
        final ToolItem toolItem = new ToolItem(toolBar, SWT.PUSH);
        if (IconSettings.isShowIcons()) {
            toolItem.setText(name);
        }
        toolItem.setImage(image);
        toolItem.addSelectionListener(new ToolItemSelectionListener(this, action));
        return toolItem;
    }

    private void addToUriItem(final ToolBar toolBar, final Image image) {
        toUriItem = addToolItem(toolBar, "To &URI", image, this::exportUri);
    }

    private void addExportItem(final ToolBar toolBar, final Image image) {
        exportItem = addToolItem(toolBar, "E&xport", image, this::exportSelected);
        // Export and Import start enabled and stay so until the first updateState.
        SwtUtils.setItemEnabled(exportItem, true);
    }

    private void addImportItem(final ToolBar toolBar, final Image image) {
        // The selection is read at click time and passed to showUri, which opens the import dialog
        // for the matching folder.
        importItem = addToolItem(toolBar, "&Import", image, () -> showUri(getSelection()));
        SwtUtils.setItemEnabled(importItem, true);
    }

    protected void promptNewFolder() {
        // Asks for a folder name and creates it next to the selection: inside a selected folder,
        // beside a selected connection, or at a null parent when nothing is selected. The name is
        // trimmed and escaped before the duplicate check, so that check and the created folder use
        // the same string.
        final InputDialog inputDialog = new InputDialog(getShell(), "Add Connection Folder",
                "Please enter your connection folder name", "", s -> s.trim().isEmpty() ? "" : null);
        final int returnCode = inputDialog.open();

        if (returnCode != Window.OK) {
            return;
        }

        final String name = inputDialog.getValue();
        if (StringUtils.isBlank(name)) {
            return;
        }

        final String escapedName = Escapers.NAME_ESCAPER.escape(name.trim());
        UUID parentId = null;
        final ConnectionDescriptor selection = getSelection();

        if (selection != null) {
            if (selection.isFolder()) {
                parentId = selection.getId();
            } else {
                parentId = selection.getParentId();
            }
        }

        // A name already used among the parent's folders is refused with a message. Example:
        // "Prod" inside folder A is refused if A already has "Prod", but is allowed at another
        // level.
        if (getManager().folderExists(parentId, escapedName, getManager().getAllFolders())) {
            MessageDialog.openInformation(getShell(), "Add Connection Folder",
                    "A folder by the name of '" + escapedName + "' already exists at this level.");
            return;
        }

        final ConnectionDescriptor folder = getManager().createFolder(escapedName, parentId);

        // The event is recorded only when TelemetryClient reports itself enabled.
        if (TelemetryClient.isEnabled()) {
            LinkHelper.track(ZonedDateTime.now(), "Connection Manager", escapedName, "New Folder", returnCode == Window.OK);
        }

        connectionTree.revealNode(folder);
    }

    /**
     * Rebuilds the toolbar items with redraw suspended. On Linux the toolbar itself is disposed
     * and recreated and then resized; elsewhere only its children are disposed and the same
     * toolbar is reused. The item fields are reassigned by addToolBarItems, and both the toolbar's
     * parent and the dialog are laid out again.
     */
    private void recreateToolBar() {
        toolBar.getParent().setRedraw(false);
        GlobalToolBar.disposeChildren(toolBar);

        if (PlatformUtils.isLinux()) {
            toolBar.dispose();
            createToolBar();
            GlobalToolBar.resizeToolBar(toolBar);
        }
        addToolBarItems(toolBar);
        toolBar.getParent().setRedraw(true);
        toolBar.getParent().layout(true,true);
        toolBar.getParent().redraw();
        dialogComposite.layout(true,true);
        dialogComposite.redraw();
    }

    protected abstract FilterPanel createConnectionTree(Composite container);

    /**
     * Spacers are 8 pixels on Windows and on Linux without icons, 6 on Mac, and absent on Linux
     * with icons.
     */
    private void addPlatformSeparator(ToolBar toolBar) {
        if (PlatformUtils.isWindows() || (PlatformUtils.isLinux() && IconSettings.isNoIcons())) {
            addSeparatorControl(SwtUtils.createSeparator(toolBar, 8, false).getControl());
        } else if (PlatformUtils.isMac()) {
            addSeparatorControl(SwtUtils.createSeparator(toolBar, 6, false).getControl());
        }
    }

    boolean initialized = true;
    private void installShellListener() {
        final Shell shell = getShell();
        if (shell == null) {
            return;
        }

        shell.addShellListener(new ClipboardConnectionListener(this, shell));
    }
    /**
     * Returns true only when the first button, OK, is chosen; Cancel or any other close gives a
     * different index and false.
     */
    static boolean offerClipboardConnection(final Shell parent) {
        int sel = MessageDialogs.showCustomChoiceWithLabel(parent, "New connection was detected",
                clipboardPromptArea(),
                5, "create_new_connection_from_clipboard",  new String[]{IDialogConstants.OK_LABEL, IDialogConstants.CANCEL_LABEL}, 0, 1);

        return sel == 0;
    }
    /**
     * Builds the prompt body: a wrapping label that names the product and asks whether to import
     * the clipboard's connection string.
     */
    private static Function<Composite, Object> clipboardPromptArea() {
        return parent -> {
            final Composite description = new Composite(parent, SWT.NONE);
            description.setLayout(GridLayoutBuilder.create().build());

            final Label label = new Label(description, SWT.WRAP);
            final String text = PermissionChecker.getProductName() + " detected a connection string on the clipboard.\nWould you like to import it?\n";
            label.setText(text);
            label.setLayoutData(GridDataBuilder.create().align(4, 1).fill(true,false).build());
            return description;
        };
    }

    /**
     * True for a null argument or for settings with several servers; otherwise ConnectionChecker
     * decides.
     */
    static boolean isSelectable(final ConnectionSettings o) {
        final ConnectionChecker cons = new ConnectionChecker();
        return o == null || o.hasMultipleServers() || cons.isValid(o);
    }

    final boolean isRoboConnection() { return FeatureFlag.ROBO.isEnabled(); }

    /**
     * Rebuilds the menu each time it opens, so the old items are disposed first. Enablement comes
     * from one fresh TreeMenuState and mirrors the toolbar, except that Connect also needs
     * isEnabled and a single non-folder selection, the same test that OK uses outside ROBO.
     */
    protected void fillContextMenu(final Menu menu) {
        final MenuItem[] items = menu.getItems();
        for (MenuItem item : items) {
            item.dispose();
        }

        final TreeMenuState menuState = new TreeMenuState(this, true);
        final MenuItem connectItem = addMenuItem(menu, "&Connect", IconKey.Connect, this::connectSelected);
        MenuHelper.addTrailingSeparator(menu);
        final MenuItem editItem = addMenuItem(menu, "&Edit...", IconKey.DocumentEdit, this::editSelected);
        final MenuItem deleteItem = addMenuItem(menu, "&Delete...    ", IconKey.Delete, this::deleteSelected);
        final MenuItem duplicateItem = addMenuItem(menu, "&Duplicate...", IconKey.Duplicate, this::duplicateSelected);
        // Connect is the default item of the menu.
        menu.setDefaultItem(connectItem);

        MenuHelper.addTrailingSeparator(menu);
        final ActionMenuItem toUriItem = addLinkMenuItem(menu, "&To URI...", this::exportUri);
        final ActionMenuItem exportItem = addLinkMenuItem(menu, "&Export...", this::exportSelected);

        addColoringItem(menu, menuState);

        SwtUtils.setEnabled(toUriItem, canToUri(menuState));
        SwtUtils.setEnabled(exportItem, canExport(menuState));
        SwtUtils.setEnabled(duplicateItem, canDuplicate(menuState));
        SwtUtils.setEnabled(deleteItem, menuState.hasSelection && !menuState.readOnly && menuState.modifiable);
        SwtUtils.setEnabled(editItem, canEdit(menuState));
        SwtUtils.setEnabled(connectItem, menuState.singleSelection && !menuState.folderSelected && isEnabled());
    }

    /**
     * The colour item appears only for a non-folder selection when CONNECTION_COLORING is
     * licensed, and it is enabled only for one non-shared item.
     */
    private void addColoringItem(final Menu menu, final TreeMenuState menuState) {
        final ConnectionDescriptor selection = getSelection();

        if (selection != null && !selection.isFolder()) {
            if (PermissionChecker.isLicensed(Feature.CONNECTION_COLORING)) {
                MenuHelper.addTrailingSeparator(menu);
                final MenuItem colorItem = createColorItem(menu, selection);
                SwtUtils.setEnabled(colorItem, menuState.singleSelection && !menuState.sharedSelected);
            }
        }
    }

    @NotNull
    private MenuItem createColorItem(final Menu menu, final ConnectionDescriptor connection) {
        return ColorMenus.addColorItem(menu, (Consumer<Color>)color -> {
            if (!PermissionChecker.ensureLicensed(menu.getShell(), Feature.CONNECTION_COLORING)) {
                return;
            }
            TelemetryReporter.INSTANCE.logColorCodeConnection();
            getManager().setColor(connection, color);
            connectionTree.refresh();

            // Besides this tree, the main window's tree is refreshed, its tabs are refreshed and its
            // layout is redone.
            AppWindow.getInstance().getTreeView().refreshTree(false);
            AppWindow.getInstance().refreshTabs();
            AppWindow.getInstance().getLayoutManager().relayout();
        }, () -> ColorPreferenceStore.forUuid(connection.getId()).get());
    }

    private MenuItem addMenuItem(final Menu menu, final String text, final IconKey icon, final Runnable action) {
        final MenuItem menuItem = new MenuItem(menu, SWT.PUSH);
        menuItem.setText(text);
        menuItem.setImage(IconRegistry.getImage(icon));
        menuItem.addSelectionListener(SelectionListener.widgetSelectedAdapter(e -> action.run()));
        return menuItem;
    }

    /**
     * reserveImageSpace keeps these text-only items aligned with the items that have icons.
     */
    private ActionMenuItem addLinkMenuItem(final Menu menu, final String text, final Runnable action) {
        final ActionMenuItem menuItem = new ActionMenuItem(menu, SWT.PUSH);
        menuItem.setText(text);
        menuItem.reserveImageSpace();
        menuItem.addSelectionListener(SelectionListener.widgetSelectedAdapter(e -> action.run()));
        return menuItem;
    }

    /**
     * Adds folder actions only when the selection is a group or shared folder. One selected item
     * gets an expand or collapse toggle, plus a recursive variant when any child has children. A
     * shared folder also gets expand-all, shown only while some folders are collapsed, and
     * collapse-all, shown only while something is expanded. Example: four folders, all expanded,
     * shows only collapse-all.
     */
    protected void addTreeMenuItems(final Menu menu) {

        final ConnectionDescriptor selected = getSelection();

        if (selected == null || (!selected.isGroup() && !selected.isSharedFolder())) {
            return;
        }

        MenuHelper.addTrailingSeparator(menu);
        final TreeViewer viewer = connectionTree.getViewer();
        final boolean multiselect = connectionTree.getTree().getSelectionCount() > 1;

        final CompassTreeFilter model = connectionTree.getNavigator();
        if (!multiselect) {
            // Single select only
            final TreeNode node = getSelectedNode();
            // True when at least one child of the node has children of its own, which is what
            // makes the recursive item worth showing.
            final boolean hasSubFolders = Arrays.stream(model.getChildren(node)).anyMatch(model::hasChildren);
            // The state is captured when the menu is built, and the listeners act on that captured
            // value.
            final boolean expanded = viewer.getExpandedState(node);

            final ActionMenuItem expandCollapseItem = new ActionMenuItem(menu, SWT.NONE);
            expandCollapseItem.setText(expanded ? "&Collapse" : "&Expand");
            expandCollapseItem.addSelectionListener(SelectionListener.widgetSelectedAdapter(e -> {
                if (expanded) {
                    model.collapse(node);
                } else {
                    model.expand(node);
                }
            }));
            KeyBindings.setAccelerator(expandCollapseItem, expanded ? MenuAction.GENERAL_COLLAPSE : MenuAction.GENERAL_EXPAND);

            if (hasSubFolders) {
                final ActionMenuItem expandCollapseAllItem = new ActionMenuItem(menu, SWT.NONE);
                expandCollapseAllItem.setText(expanded ? "&Collapse recursively" : "&Expand recursively");
                expandCollapseAllItem.addSelectionListener(SelectionListener.widgetSelectedAdapter(e -> {
                    if (expanded) {
                        model.collapseRecursively();
                    } else {
                        model.expandRecursively();
                    }
                }));
                KeyBindings.setAccelerator(expandCollapseAllItem, expanded
                        ? MenuAction.GENERAL_COLLAPSE_RECURSIVELY
                        : MenuAction.GENERAL_EXPAND_RECURSIVELY);
            }
        }

        if (selected.isSharedFolder()) {
            final Object[] expandedElements = viewer.getExpandedElements();

            if (model.getFolders().size() > expandedElements.length) {
                final ActionMenuItem expandAllItem = new ActionMenuItem(menu, SWT.NONE);
                expandAllItem.setText("&Expand all folders");
                expandAllItem.addSelectionListener(SelectionListener.widgetSelectedAdapter(e -> model.expandAll()));
                KeyBindings.setAccelerator(expandAllItem, MenuAction.GENERAL_EXPAND_ALL);
            }

            if (expandedElements.length > 0) {
                final ActionMenuItem collapseAllItem = new ActionMenuItem(menu, SWT.NONE);
                collapseAllItem.setText("&Collapse all folders");
                collapseAllItem.addSelectionListener(SelectionListener.widgetSelectedAdapter(e -> model.collapseAll()));
                KeyBindings.setAccelerator(collapseAllItem, MenuAction.GENERAL_COLLAPSE_ALL);
            }
        }
    }

    /**
     * Stores the value only; it is used by getSelection until the tree exists and by
     * createDialogArea and afterCreate.
     */
    public void setSelection(final ConnectionDescriptor selection) {
        this.selection = selection;
    }

    /**
     * Stores the flag only; OK visibility follows on the next updateState.
     */
    public void setEnabled(final boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * The tree keys and selection are set asynchronously, but updateState runs right away, before
     * the queued selection is applied.
     */
    public void selectItems(final Collection<ConnectionDescriptor> nodes) {
        if (connectionTree == null) {
            return;
        }
        SwtUtils.asyncExec(connectionTree, () -> {
            connectionTree.setSelectedKeys(nodes.stream().map(ConnectionDescriptor::getIdString).collect(Collectors.toSet()));
            connectionTree.selectNodes(nodes);
        });
        updateState(true);
    }

    /**
     * Sets the tree's keys synchronously without changing the selection; afterCreate uses the same
     * setKeys for expanded folder ids.
     */
    public void selectKeys(final Collection<ConnectionDescriptor> nodes) {
        if (connectionTree == null) {
            return;
        }
        connectionTree.setKeys(nodes.stream().map(ConnectionDescriptor::getIdString).collect(Collectors.toSet()));
    }

    /**
     * The progress dialog is parented on this dialog's shell; connect calls this for each
     * store-driven attempt.
     */
    protected ProgressTrackerDialog createProgressDialog() {
        return ProgressTrackerDialog.createDialog(getShell());
    }


    /**
     * Reveals the node if given; a null node only refreshes the state.
     */
    public void selectNode(final ConnectionDescriptor node) {
        if (connectionTree == null) {
            return;
        }
        if (node != null) {
            connectionTree.revealNode(node);
        }
        updateState(true);
    }

    public DatabaseConnection getConnection() {
        return connection;
    }

    public void setRules(final List<ConnectionRule> rules) {
        this.rules = rules;
    }

    public void setConnectionFactory(final Function<UUID, DatabaseConnection> connectionFactory) {
        this.connectionFactory = connectionFactory;
    }

    /**
     * Touches only the toolbar's new-connection item. The connect paths call it after updateState,
     * so its value is the one that stands, overriding what updateState computed.
     */
    void setConnectEnabled(final boolean enabled) {
        if (SwtUtils.isDisposed(getShell())) {
            return;
        }

        SwtUtils.setItemEnabled(connectItem, enabled);
    }

    protected ConnectionDescriptor findNode(final UUID id) {
        return getManager().findNode(id);
    }

    protected List<ConnectionDescriptor> getTopLevelNodes() { return getManager().getTopLevelNodes(); }

    protected List<ConnectionDescriptor> getAllNodes() {
        return getManager().getAllNodes();
    }

    /**
     * Creates a connection inside the selected folder, or beside the selected connection. With
     * nothing selected, a null parent id is passed to createConnection. The editor opens on the new
     * connection, which is saved when the user confirms it. The count label is
     * refreshed afterwards.
     */
    protected ConnectionDescriptor getSelectionOrFolder() {
        // Parent resolution is the same as in promptNewFolder: a selected folder, a connection's
        // parent, or null.
        UUID selectItem = null;
        final ConnectionDescriptor selection = getSelection();
        if (selection != null) {
            if (selection.isFolder()) {
                selectItem = selection.getId();
            } else {
                selectItem = selection.getParentId();
            }
        }

        final ConnectionDescriptor connection = getManager().createConnection(selectItem);
        if (getManager().editConnection(connection, getAllNodes())) {
            connectionTree.revealNode(connection);
        }
        updateCountLabel();
        return connection;
    }

    /**
     * The store receives a copy of the selection and the shell for its dialogs; the count is
     * refreshed whatever the outcome.
     */
    protected void deleteSelected() {
        final List<ConnectionDescriptor> selected = connectionTree.getSelectedItems();
        // A copy of the selection is passed, so the store works on its own list. The user confirms
        // the deletion first.
        getManager().removeItems(new ArrayList<>(selected), getShell());
        updateCountLabel();
    }

    /**
     * updateState is called here because SWT's programmatic selectAll does not send a selection
     * event.
     */
    protected void selectAll() {
        connectionTree.getTree().selectAll();
        updateState(true);
    }

    protected void duplicateSelected() {
        final List<ConnectionDescriptor> selected = connectionTree.getSelectedItems();
        // Zero or several selected items do nothing, in line with canDuplicate.
        if (selected.size() != 1) {
            return;
        }

        final ConnectionDescriptor descriptor = selected.get(0);
        getManager().duplicate(descriptor.getId());
        updateCountLabel();
    }

    /**
     * With nothing selected, only the state is refreshed. A folder is passed to moveToRoot. A
     * ConnectionSettings whose tree root is an AccessManagerFolderNode opens SslSshSettingsDialog,
     * and saving it reloads both trees. Anything else goes to the store's editor, and on success
     * the main window's tree, preferences, tabs and layout are refreshed.
     */
    protected void editSelected() {
        final ConnectionDescriptor selection = getSelection();

        if (selection == null) {
            updateState(false);
            return;
        }

        if (selection.isFolder()) {
            moveToRoot(selection);
        } else if (isSelectedConnection() && selection instanceof ConnectionSettings) {
            ConnectionSettings connection = (ConnectionSettings) selection;
            SslSshSettingsDialog connListener = new SslSshSettingsDialog(getShell(), connection);
            final boolean save = connListener.open() == OK;

            if (save) {
                this.connectionTree.reload();
                AppWindow.getInstance().getTreeView().refreshTree(false);
            }
        } else {
            if (getManager().editConnection(selection.getId(), getAllNodes())) {
                AppWindow.getInstance().getTreeView().refreshTree(false);
                AppWindow.getInstance().syncPreferences();
                AppWindow.getInstance().refreshTabs();
                AppWindow.getInstance().getLayoutManager().relayout();
            }
        }
    }

    /**
     * The tree is refreshed only when moveNode reports that the node moved under the hierarchy
     * root.
     */
    private void moveToRoot(final ConnectionDescriptor selection) {
        if (getManager().moveNode(selection, getManager().getHierarchy().getRoot())) {
            connectionTree.refresh();
        }
    }

    /**
     * Acts only on a single non-folder selection, and telemetry is logged only when a target
     * exists.
     */
    protected void connectSelected() {
        final ConnectionDescriptor connectTarget = getConnectTarget();

        if (connectTarget != null) {
            TelemetryReporter.INSTANCE.logOpenedConnectionFromConnectionManagerList();
            connect(connectTarget);
        }
    }

    protected void connect(final ConnectionDescriptor targetNode) {
        // Controls are disabled while the attempt runs. A matching rule handles the node and ends
        // the connect at once. A factory connection is wrapped as a completed future so it takes
        // the same await path as a store connect. Otherwise the store connects with a progress
        // dialog whose close cancels the connect and whose disposal re-enables the controls. Any
        // exception is logged and leaves future null, which re-enables the controls below.
        if (!isEnabled()) {
            return;
        }

        updateState(false);
        setConnectEnabled(false);

        Future<DatabaseConnection> future = null;

        try {
            if (applyRules(targetNode)) {
                updateState(true);
                setConnectEnabled(true);
                return;
            }
            DatabaseConnection connection = connectionFor(targetNode);
            if (connection != null) {
                future = ConcurrentUtils.constantFuture(connection);
            } else {
                final ProgressTrackerDialog progress = createProgressDialog();
                progress.addCloseAction(() -> getManager().cancelConnect());
                progress.addDisposeHandler(() -> {
                    if (!SwtUtils.isDisposed(getShell())) {
                        updateState(true);
                        setConnectEnabled(true);
                    }
                });
                if (targetNode instanceof ConnectionSettings) {
                    // The tunnelled icon is used only when READ_ONLY_LOCK is available and the
                    // connection is tunnelled.
                    boolean tunneled = PermissionChecker.hasFeature(Feature.READ_ONLY_LOCK) && ((ConnectionSettings) targetNode).isTunnelled();
                    progress.setIcon(ServerIcon.create(tunneled));
                }
                progress.setConnection(targetNode);
                future = getManager().connect(targetNode, ConnectionMode.CONNECT, progress);
            }
        } catch (final Exception e) {
            Logger.error(e, "Unexpected Exception while attempting to connect.");
        }
        // Each path that did not return reaches here: a future is awaited, and no future means the
        // controls are restored now.
        if (future != null) {
            awaitConnection(future);
        } else {
            updateState(true);
            setConnectEnabled(true);
        }
    }

    /**
     * Waits on a background thread so the UI thread never blocks on the future. The outcome is
     * handed back through asyncExec. A non-null connection closes the dialog with OK. A null
     * connection re-enables the controls. A failed connect shows its failure.
     */
    public void awaitConnection(Future<DatabaseConnection> future) {
        final BackgroundTask backgroundTask = new BackgroundTask(() -> {
            try {
                // Written on the background thread and read in the asyncExec callback that
                // follows.
                connection=future.get();

                Display.getDefault().asyncExec(() -> {
                    if (connection != null) {
                        setReturnCode(OK);
                        close();
                    } else {
                        updateState(true);
                        setConnectEnabled(true);
                    }
                });
            } catch (InterruptedException e1) {
                Logger.error(e1);
            } catch (ExecutionException e1) {
                // The failure (as ConnectionErrors describes it) is shown over this dialog.
                Display.getDefault().asyncExec(() -> MessageDialogs.showException(getShell(), "Connection failed", e1.getCause()));
            }
        }, "ConnectionManagerWindow::beginConnect.getConnection");
        backgroundTask.start();
    }

    /**
     * Returns null when no factory is set or when the factory has no connection for the id.
     */
    private DatabaseConnection connectionFor(final ConnectionDescriptor targetNode) {
        DatabaseConnection connection = null;
        if (connectionFactory != null) {
            connection = connectionFactory.apply(targetNode.getId());
        }
        return connection;
    }

    /**
     * OK starts a connect instead of closing; awaitConnection closes the dialog when a connection
     * arrives.
     */
    @Override
    protected void okPressed() {
        connectSelected();
    }

    protected abstract String getStorageKey();

    @Override
    public boolean close() {
        // Widths are read before super.close disposes the tree columns.
        saveColumnWidths();
        return super.close();
    }

    @Override
    protected void cancelPressed() {
        Logger.debug("Cancel pressed. manager is connection: {0}",  getManager().isConnecting());
        if (getManager().isConnecting()) {
            getManager().cancelConnect();
            updateState(true);
            setConnectEnabled(true);
        } else {
            super.cancelPressed();
        }
    }

    /**
     * Collects the connections to export: each selected folder contributes every non-group
     * descendant, and a selected connection contributes itself. The LinkedHashMap keeps first-seen
     * order and drops repeats by id. Example: folder F holding a and b, selected together with a,
     * exports a and b once each.
     */
    protected void exportSelected() {
        final List<ConnectionDescriptor> connections = connectionTree.getSelectedItems();

        final Map<UUID, ConnectionDescriptor> generatedMap = new LinkedHashMap<>();
        for (final ConnectionDescriptor connection : connections) {
            if (connection.isFolder()) {
                for (final ConnectionDescriptor node : getManager().getHierarchy().getDescendants(connection, true)) {
                    if (!node.isGroup() && !generatedMap.containsKey(node.getId())) {
                        generatedMap.put(node.getId(), node);
                    }
                }
            } else {
                if (!generatedMap.containsKey(connection.getId())) {
                    generatedMap.put(connection.getId(), connection);
                }
            }
        }
        final ExportConnectionsDialog exportConnections = new ExportConnectionsDialog(this.getShell(), getManager());
        exportConnections.setConnections(generatedMap.values());
        exportConnections.open();
    }

    /**
     * Picks the import target folder: the selected folder, the parent of a selected connection, or
     * the hierarchy's default folder when nothing is selected or the parent is not found. The
     * count label is updated after the dialog's open returns.
     */
    protected void showUri(final ConnectionDescriptor connection) {
        ConnectionDescriptor parent = null;

        if(connection != null) {
            if (connection.isFolder()) {
                parent = connection;
            } else {
                parent = findNode(connection.getParentId());
            }
        }

        if(parent == null){
            parent = getManager().getHierarchy().getDefaultFolder();
        }

        final ConnectionDescriptor selectedFolder = parent;
        new ImportConnectionsDialog(getShell(), getManager(), selectedFolder).open();
        updateCountLabel();
    }

    protected void exportUri() {
        final List<ConnectionDescriptor> list = connectionTree.getSelectedItems();

        // Only an exact single selection opens the URI dialog; any other count does nothing.
        if (list.size() == 1) {
            final ExportUriDialog exportUri = new ExportUriDialog(this.getShell(), false);
            exportUri.setConnection(list.get(0));
            exportUri.setStore(getManager());
            exportUri.setTitle("Export URI");
            exportUri.open();
        }
    }

    protected abstract ConnectionStore getManager();

    /**
     * The first matching rule is applied with this shell and stops the search; true tells connect
     * that the rule has handled the node.
     */
    protected boolean applyRules(final ConnectionDescriptor connection) {
        for (ConnectionRule rule : rules) {
            if (rule.matches(connection)) {
                rule.apply(getShell(), connection);
                return true;
            }
        }
        return false;
    }

    /**
     * Before the tree exists, the preselection from setSelection stands in as the selection.
     */
    private ConnectionDescriptor getSelection() {
        if (connectionTree == null) {
            return selection;
        }
        return connectionTree.getSelection();
    }

    private TreeNode getSelectedNode() {
        if (connectionTree == null) {
            return null;
        }

        return connectionTree.getSelectedNode();
    }

    /**
     * True when the selected tree node's root is an AccessManagerFolderNode; editSelected uses
     * this to choose the SSL/SSH dialog.
     */
    private boolean isSelectedConnection() {
        final TreeNode selectedNode = getSelectedNode();
        return selectedNode != null && selectedNode.getRoot() instanceof AccessManagerFolderNode;
    }

    /**
     * Only a single non-folder selection is a connect target; any other selection gives null.
     */
    protected final ConnectionDescriptor getConnectTarget() {
        final TreeMenuState menuState = new TreeMenuState(this, true);

        if (menuState.singleSelection && !menuState.folderSelected) {
            return getSelection();
        }

        return null;
    }

    /**
     * True for any selection that contains no group.
     */
    protected boolean canAddToFolder() {
        final TreeMenuState menuState = new TreeMenuState(this, true);
        return menuState.hasSelection && !menuState.groupSelected;
    }

    /**
     * True for a selection without folders while the manager is enabled.
     */
    protected boolean canMoveToFolder() {
        final TreeMenuState menuState = new TreeMenuState(this, true);
        return menuState.hasSelection && !menuState.folderSelected && isEnabled();
    }

    /**
     * Merges the current width of each tree column, keyed by its header text, into a copy of the
     * loaded widths, hands the result to the subclass to store, and then saves the settings.
     */
    private void saveColumnWidths() {

        final Map<String, Integer> widths = columnWidths != null ? new HashMap<>(columnWidths) : new HashMap<>();
        for (TreeColumn column : connectionTree.getColumns()) {
            widths.put(column.getText(), column.getWidth());
        }

        final AiSettingsChecker settings = AiSettingsChecker.getInstance();
        saveSettings(widths, settings);
        settings.save();
    }

    /**
     * The loaded map is kept in columnWidths so that saveColumnWidths can carry over entries for
     * columns not shown.
     */
    private void restoreColumnWidths() {
        this.columnWidths = loadColumnWidths(AiSettingsChecker.getInstance());
        connectionTree.setColumnWidths(this.columnWidths);
    }

    public void refresh() {
        this.connectionTree.refresh();
    }

    /**
     * Subclasses decide where in the settings the widths go; saveColumnWidths calls settings.save
     * afterwards.
     */
    protected abstract void saveSettings(Map<String,Integer> widths, AiSettingsChecker settings);

    protected abstract Map<String, Integer> loadColumnWidths(AiSettingsChecker settings);
}
