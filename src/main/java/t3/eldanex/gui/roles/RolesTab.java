/*
 * Shows the roles of one database on a server connection in a filterable table, with Add,
 * Edit/View, Remove and Refresh buttons, and carries out those actions. Loading goes through
 * usersAndRolesService.fetchRoles, whose callback hands the result to setRoles; setRoles replaces
 * the roles list and the viewer input and may select a role. Add, edit, paste and remove report
 * their results through the AppWindow notifier. onRoleInserted and onRoleUpdated reload the list,
 * and removeRolesByName drops rows locally. Most actions first pass PermissionChecker for the
 * users-tab feature. A static userSelection list, shared by every instance, carries roles captured
 * with one shortcut to a later paste with another, into this tab's database.
 */
package t3.eldanex.gui.roles;

import com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jface.layout.TableColumnLayout;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

import app.eldanex.gui.ActionTarget;
import app.eldanex.gui.AppWindow;
import app.eldanex.gui.DatabaseInfoBar;
import app.eldanex.gui.TreeNodeType;
import app.eldanex.gui.WindowOpener;
import app.eldanex.gui.WorkspaceNavigator;
import t3.eldanex.gui.roles.dialogs.DialogMode;
import t3.eldanex.gui.roles.dialogs.RoleDialog;
import app.utils.AskQuestionFactory;
import app.utils.DocumentMessages;
import app.utils.Feature;
import app.utils.PermissionChecker;
import app.utils.PlatformUtils;
import app.utils.RelayoutTarget;
import app.utils.ThrowableUtils;
import t3.utils.actions.MenuAction;
import t3.utils.actions.ShortcutBinder;
import t3.utils.shortcuts.ShortcutTable;
import app.utils.connman.MongoServerConnection;
import t3.utils.data.UsersAndRolesService;
import t3.utils.access.Role;
import t3.utils.access.RoleType;
import t3.utils.gui.LayoutFactory;
import t3.utils.gui.connection.MessageDialogs;
import t3.utils.state.CompositeBase;
import t3.utils.state.CompositeKind;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.GridLayoutBuilder;
import t3.utils.swt.SwtUtils;
import t3.utils.swt.ToolBarFinder;
import t3.utils.swt.tabs.ConnectionInfo;

public final class RolesTab
        extends ConnectionInfo
        implements RelayoutTarget, AskQuestionFactory {

    /**
     * Text of the edit button for a single user-defined role, and the text it is reset to for a
     * multi-selection. VIEW_LABEL replaces it when the one selected role is not user-defined.
     */
    private static final String EDIT_LABEL = "Edit...";

    private static final String VIEW_LABEL = "View...";

    /**
     * Static, so roles captured in one RolesTab can be pasted by copySelectedRoles in any other.
     * captureUserSelection either fills it with USER-type roles only or leaves it empty.
     */
    static List<Role> userSelection = new ArrayList<>();

    /**
     * Unlike calling a constructor alone, this also runs onCreated once the tab is fully built.
     */
    public static RolesTab create(
            final Composite parent,
            final AppWindow appWindow,
            final MongoServerConnection connection,
            final UsersAndRolesService usersAndRolesService,
            final String database,
            final String initialRoleName) {
        // Construction lays out the widgets first; onCreated runs only once the constructor has
        // finished.
        final RolesTab t = new RolesTab(
                parent,
                appWindow,
                connection,
                usersAndRolesService,
                database,
                initialRoleName);

        t.onCreated();
        return t;
    }

    /**
     * Database whose roles are listed. It is also the target database for added and pasted roles,
     * and it is saved into the tab settings.
     */
    protected final String database;

    protected final AppWindow appWindow;

    protected UsersAndRolesService usersAndRolesService;

    /**
     * Role name to select after the first load. setRoles clears it after one use so later reloads
     * do not reselect it; null or blank means no initial selection.
     */
    protected String initialRoleName;

    /**
     * Current table contents. setRoles replaces the reference with the same list it gives the
     * viewer as input, and removeRolesByName edits it in place.
     */
    protected List<Role> roles = new ArrayList<>();

    protected DatabaseInfoBar collectionPanel;

    protected Label infoLabel;

    /**
     * Its selection index is turned into a RoleFilter by selectedFilter, so the item order set in
     * buildFilterAndButtons matters.
     */
    Combo filterCombo;

    TableViewer roleViewer;

    Table roleTable;

    private Button addButton;

    private Button editButton;

    private Button removeButton;

    private Button refreshButton;

    private static final String TAB_NAME = "RolesTab";

    /**
     * Takes the connection and service for this tab, and optionally the name of a role to
     * preselect after the first load.
     */
    public RolesTab(
            final Composite parent,
            final AppWindow appWindow,
            final MongoServerConnection connection,
            final UsersAndRolesService usersAndRolesService,
            final String database,
            final String initialRoleName) {
        super(parent, SWT.NONE, connection);
        this.appWindow = appWindow;
        this.usersAndRolesService = usersAndRolesService;
        this.database = database;
        this.initialRoleName = initialRoleName;

        // Must follow the field assignments, because createCollectionPanel reads the connection
        // and getDatabaseName while the widgets are built.
        this.layoutContent(this);

        // Two MOD1 shortcuts on the role table: the first stores the current selection in
        // userSelection, the second pastes that stored selection into this tab's database.
        final ShortcutTable shortcuts = new ShortcutTable();
        shortcuts
                .addKey(SWT.MOD1, 67)
                .handler(this::captureUserSelection);
        shortcuts
                .addKey(SWT.MOD1, 86)
                .handler(() -> copySelectedRoles());
        ShortcutBinder.install(roleTable, shortcuts);
    }

    /**
     * Restores a tab from saved settings. The connection starts as null and no initial role is
     * set; the callback passed to restoreConnection updates the info bar with the connection it
     * receives, redraws the parent and schedules a refresh.
     */
    public RolesTab(
            final TabState settings,
            final CompositeKind kind) {
        this(
                (Composite) kind.get("parent"),
                (AppWindow) kind.get("appWindow"),
                null,
                AppWindow.getInstance()
                        .getMongoApp()
                        .getUserService(),
                (String) settings.get("database"),
                null);

        this.prepareRestore();

        this.restoreConnection(settings, co -> {
            this.collectionPanel.updateConnection(co);
            this.getParent()
                    .redraw();
            // Deferred through runLater rather than called directly. refresh itself returns early
            // while getConnection is still null.
            runLater(
                    this::refresh);
        });
    }

    @Override
    public String getDatabaseName() {
        return this.database;
    }

    /**
     * Shows the application window for this shell, then calls notifyIfAlive. The Refresh button
     * calls this before refresh.
     */
    protected void reopen() {
        WindowOpener.show(
                this.appWindow,
                this.getShell());
        this.notifyIfAlive();
    }

    /**
     * Moves the workspace navigator to this tab's connection and database, but only while this tab
     * is the selected one, so tabs in the background do not change the navigator selection.
     */
    @Override
    public void notifyAncestors() {
        if (!this.isTabSelected()) {
            return;
        }

        WorkspaceNavigator.selectCollectionByConnection(
                this.appWindow,
                this.getConnection(),
                this.getDatabaseName());
    }

    /**
     * Stacks the info bar, a divider and the main area vertically with zero spacing. Only the main
     * area grabs the remaining space in both directions.
     */
    protected void layoutContent(final Composite container) {
        container.setLayout(
                GridLayoutBuilder.newBuilder()
                        .spacing(0, 0)
                        .build());

        this.createCollectionPanel(container);

        SwtUtils.addDivider(container);

        final Composite comp = new Composite(
                container,
                SWT.NONE);
        comp.setLayoutData(GridDataBuilder.newBuilder()
                .align(SWT.FILL, SWT.FILL)
                .grab(true, true)
                .build());
        this.buildFilterAndButtons(comp);

        container.pack(true);
    }

    /**
     * Builds a two-column grid. Row one holds the filter label with its combo plus an empty
     * filler, row two the bold Roles heading across both columns, and row three the table on the
     * left with the button column on the right.
     */
    private void buildFilterAndButtons(final Composite container) {
        container.setLayout(
                GridLayoutBuilder.newBuilder()
                        .numColumns(2)
                        .equalWidth(false)
                        .spacing(0, 0)
                        .margins(5, 0, 0, 5)
                        .build());

        // A local holder for the label and the real combo; within this method the name hides the
        // filterCombo field, which is why the field is reached through this.
        final Composite filterCombo = new Composite(
                container,
                SWT.NONE);
        filterCombo.setLayoutData(GridDataBuilder.newBuilder()
                .align(SWT.FILL, SWT.FILL)
                .grab(true, false)
                .build());
        filterCombo.setLayout(
                LayoutFactory.columns(2));

        final Label filterLabel = new Label(
                filterCombo,
                SWT.NONE);
        filterLabel.setText("Filter roles by: ");

        this.filterCombo = (Combo) ToolBarFinder.COMBO
                .create(filterCombo);
        // Order must match selectedFilter: index 0 lists all roles, index 1 user-defined only,
        // index 2 built-in only.
        this.filterCombo.setItems(new String[] {
                "Built-In and User-Defined Roles",
                "Only User-Defined Roles",
                "Only Built-In Roles"
        });
        // Starts with both built-in and user-defined roles shown.
        this.filterCombo.select(0);

        this.filterCombo.addSelectionListener(new FilterSelectionListener(this));
        this.filterCombo.setLayoutData(GridDataBuilder.newBuilder()
                .align(SWT.FILL, SWT.FILL)
                .grab(true, false)
                .build());

        this.registerControl(
                this.filterCombo,
                "rolesCombo");

        // Empty filler for the second column, so the Roles heading begins a fresh row of the
        // two-column grid.
        new Label(
                container,
                SWT.NONE);

        final Label roleLabel = new Label(
                container,
                SWT.NONE);
        roleLabel.setText("Roles");
        roleLabel.setFont(
                JFaceResources.getFontRegistry()
                        .getBold(
                                JFaceResources.DEFAULT_FONT));
        roleLabel.setLayoutData(
                GridDataBuilder.newBuilder()
                        .span(2, 1)
                        .indent(0, 5)
                        .build());

        final Composite roleTableComp = new Composite(
                container,
                SWT.NONE);
        roleTableComp.setLayout(GridLayoutBuilder.newDefaultBuilder()
                .build());
        roleTableComp.setLayoutData(GridDataBuilder.newDefaultBuilder()
                .grab(true, true)
                .align(SWT.FILL, SWT.FILL)
                .span(1, 1)
                .build());
        this.buildTable(roleTableComp);

        final Composite buttonComp = new Composite(
                container,
                SWT.NONE);
        buttonComp.setLayoutData(GridDataBuilder.newBuilder()
                .align(SWT.FILL, SWT.FILL)
                .grab(false, true)
                .build());
        // Left and top margins are smaller on macOS than on other platforms.
        buttonComp.setLayout(GridLayoutBuilder.newBuilder()
                .numColumns(1)
                .equalWidth(false)
                .spacing(0, 0)
                .margins(
                        PlatformUtils.isMac() ? 0 : 5,
                        PlatformUtils.isMac() ? 4 : 9,
                        0,
                        0)
                .build());

        this.addButton = new Button(
                buttonComp,
                SWT.PUSH);
        this.addButton.setLayoutData(GridDataBuilder.newDefaultBuilder()
                .align(SWT.FILL, SWT.CENTER)
                .build());
        this.addButton.setText("Add...");
        // Add depends only on the read-only state. Edit and Remove start disabled until
        // updateButtons sees a suitable selection.
        this.addButton.setEnabled(
                !this.isReadOnly());
        this.addButton.addSelectionListener(
                new AddRoleListener(this));

        this.editButton = new Button(
                buttonComp,
                SWT.PUSH);
        this.editButton.setLayoutData(GridDataBuilder.newDefaultBuilder()
                .align(SWT.FILL, SWT.CENTER)
                .build());
        this.editButton.setText(RolesTab.EDIT_LABEL);
        this.editButton.setEnabled(false);
        this.editButton.addSelectionListener(new EditRoleListener(this));

        this.removeButton = new Button(
                buttonComp,
                SWT.PUSH);
        this.removeButton.setLayoutData(GridDataBuilder.newDefaultBuilder()
                .align(SWT.FILL, SWT.TOP)
                .build());
        this.removeButton.setText("Remove");
        this.removeButton.setEnabled(false);
        this.removeButton.addSelectionListener(
                new RemoveRoleListener(this));

        this.refreshButton = new Button(
                buttonComp,
                SWT.PUSH);
        this.refreshButton.setLayoutData(GridDataBuilder.newDefaultBuilder()
                .align(SWT.FILL, SWT.TOP)
                .build());
        this.refreshButton.setText("Refresh");

        // Refresh is never disabled by updateButtons; only setActionsEnabled(false) turns it off
        // during a removal.
        this.refreshButton.addSelectionListener(new RefreshRolesListener(this));
    }

    /**
     * Uses a single headerless column whose TableColumnLayout weight of 1 gives it the full width.
     * The ArrayContentProvider lets setInput take the roles list directly, and RoleLabelProvider
     * renders each Role.
     */
    private void buildTable(final Composite container) {
        final Composite comp = new Composite(
                container,
                SWT.NONE);
        comp.setLayoutData(GridDataBuilder.newBuilder()
                .align(SWT.FILL, SWT.FILL)
                .grab(true, true)
                .build());

        this.roleTable = (Table) ToolBarFinder.TABLE
                .create(comp);
        this.roleTable.setHeaderVisible(false);

        final TableColumn column = new TableColumn(
                this.roleTable,
                SWT.NONE);

        final TableColumnLayout layout = new TableColumnLayout();
        layout.setColumnData(
                column,
                new ColumnWeightData(1));

        comp.setLayout(layout);

        this.roleViewer = new TableViewer(
                this.roleTable);
        new TableViewerColumn(
                this.roleViewer,
                column);

        this.roleViewer.setLabelProvider(
                new RoleLabelProvider());

        this.roleViewer.setContentProvider(
                new ArrayContentProvider());

        // An open event, such as a double-click, and selection changes are both delegated to
        // listener classes that receive this tab.
        this.roleViewer.addOpenListener(new TableOpenListener(this));

        this.roleViewer.addSelectionChangedListener(new RoleSelectionListener(this));

        // A separate shortcut table from the constructor's copy and paste one, binding the general
        // remove-item action to removeRoles.
        final ShortcutTable shortcuts = new ShortcutTable();
        shortcuts
                .addAction(MenuAction.GENERAL_REMOVE_ITEM)
                .handler(this::removeRoles);
        ShortcutBinder.install(this.roleTable, shortcuts);

        this.roleTable.addFocusListener(new MoveHelper(this));

        // The context menu is attached to the table, and its behaviour is delegated to
        // RolesMenuListener, which is given both this tab and the menu.
        final Menu menu = new Menu(this.roleTable);
        this.roleTable.setMenu(menu);
        menu.addMenuListener(new RolesMenuListener(this, menu));
    }

    /**
     * True only for a non-empty selection in which no role is BUILTIN. A role of any other type
     * counts here, whereas canRemoveSelection requires type USER exactly.
     */
    final boolean isSelectionAllUserDefined() {
        final IStructuredSelection selection = (IStructuredSelection) this.roleViewer.getSelection();
        return !selection.isEmpty() && selection.toList().stream()
                .noneMatch(r -> ((Role) r).getType() == RoleType.BUILTIN);
    }

    protected void createCollectionPanel(
            final Composite container) {
        this.collectionPanel = DatabaseInfoBar.create(
                container,
                this.getConnection(),
                this.getDatabaseName(),
                this.getCollection(),
                TreeNodeType.COLLECTION,
                Optional.empty());
    }

    /**
     * Reloads with no role to reselect. Nothing happens while the connection is null, as it is in
     * a restored tab until restoreConnection supplies one.
     */
    @Override
    public void refresh() {
        if (this.getConnection() == null) {
            return;
        }

        this.loadRoles(null);
    }

    /**
     * Fetches this database's roles and applies the filter in two places. The user-only filter
     * switches off built-in loading in the service call, while the built-in-only filter loads
     * everything and keeps BUILTIN roles in the callback. For example, with index 2 selected, a
     * USER role in the result is dropped before setRoles. After setRoles, toBeSelected is matched
     * against the new list.
     */
    public void loadRoles(Role toBeSelected) {
        if (!PermissionChecker.check(this.getShell(), Feature.USERS_TAB)) {
            return;
        }
        RoleFilter selectedFilter = this.selectedFilter();
        // False only for RoleFilter.USER; both ALL and BUILTIN ask the service for built-in roles.
        final boolean showBuiltIn = !selectedFilter.equals(RoleFilter.USER);

        this.usersAndRolesService.fetchRoles(
                this.getConnection(), // connection
                this.database, // database
                showBuiltIn, // loadBuiltins
                true,
                roleLists -> {
                    List<Role> filtered = (List<Role>) roleLists;
                    if (selectedFilter.equals(RoleFilter.BUILTIN)) {
                        List<Role> onlyBuiltIns = new ArrayList<>();
                        for (Role r : filtered) {
                            if (r.getType()
                                    .equals(RoleType.BUILTIN)) {
                                onlyBuiltIns.add(r);
                            }
                        }
                        filtered = onlyBuiltIns;
                    }

                    this.setRoles(filtered);

                    // A match needs both name and database to be equal; the loop selects the first
                    // such role and stops. A null toBeSelected skips the search.
                    if (toBeSelected != null) {
                        for (Role role : this.roles) {
                            if (role.getName()
                                    .equals(toBeSelected.getName())) {
                                if (role.getDatabase()
                                        .equals(toBeSelected.getDatabase())) {
                                    this.roleViewer.setSelection(new StructuredSelection(role));
                                    return null;
                                }
                            }
                        }
                    }

                    return null;
                },
                (throwable) -> {
                    if (this.isDisposed()) {
                        return;
                    }
                    MessageDialogs.showThrowableError(
                            this.getShell(),
                            "Roles",
                            "Could not read roles",
                            (Throwable) throwable);
                });
    }

    /**
     * Runs from the fetch callback. It leaves everything unchanged if the tab was disposed in the
     * meantime or the permission check now fails.
     */
    private void setRoles(
            List fullRoles) {
        if (this.isDisposed()) {
            return;
        }

        if (!PermissionChecker.check(this.getShell(), Feature.USERS_TAB)) {
            return;
        }

        // One list serves as both the field and the viewer input. This is what lets
        // removeRolesByName remove from roles and then refresh the viewer to update the table.
        this.roles = fullRoles;
        this.roleViewer.setInput(fullRoles);

        // One-shot: the first role with that name, whatever its database, is selected and
        // revealed. The field is cleared whether or not a match was found.
        if (!StringUtils.isBlank(this.initialRoleName)) {
            this.roles.stream()
                    .filter(r -> r.getName()
                            .equals(this.initialRoleName))
                    .findFirst()
                    .ifPresent(
                            role -> this.roleViewer.setSelection(
                                    new StructuredSelection(role),
                                    true));
            this.initialRoleName = null;
        }
    }

    /**
     * Remembers the selected user-defined roles for a later paste
     */
    final void captureUserSelection() {
        if (!PermissionChecker.check(this.getShell(), Feature.USERS_TAB)) {
            return;
        }

        final IStructuredSelection selection = (IStructuredSelection) this.roleViewer.getSelection();
        // An empty selection keeps the previous capture rather than erasing it.
        if (selection.isEmpty()) {
            return;
        }

        userSelection = new ArrayList<>();

        // All or nothing. Any role whose type is not USER clears the whole capture, so selecting
        // [userA, builtinB] adds userA and then empties the list, leaving nothing to paste.
        for (final var iter = selection.iterator(); iter.hasNext();) {
            final var item = (Role) iter.next();
            if (item.getType() != RoleType.USER) {
                userSelection.clear();
                return;
            }
            userSelection.add(item);
        }
    }

    /**
     * Inserts copies of the previously remembered roles into this database
     */
    public void copySelectedRoles() {
        // An empty capture returns before the permission check is made.
        if (userSelection.isEmpty()) {
            return;
        }

        if (!PermissionChecker.check(this.getShell(), Feature.USERS_TAB)) {
            return;
        }

        // Names assigned so far in this paste, so two captured roles with the same name get
        // distinct names even though neither is in the roles list yet.
        final List<String> namesUsedByOperation = new ArrayList<>();

        // Every change is made on the result of copy: each role is moved to this database, renamed
        // if its name is taken, and the resulting list is inserted in one batch.
        this.insertRoles(
                userSelection.stream()
                        .map(r -> {
                            final var role = r.copy();
                            this.changeOwner(role, this.getDatabaseName());
                            this.uniqueCopyName(role, this.roles, namesUsedByOperation);
                            return role;
                        })
                        .collect(Collectors.toList()));
    }

    /**
     * Inserts roles one at a time, so one failure does not stop the rest. Each success is
     * announced through the notifier and counted in an info dialog, and failures are gathered per
     * role into a single error dialog.
     */
    private void insertRoles(List roles) {
        if (roles.isEmpty()) {
            return;
        }

        final Map<Role, Throwable> failures = new HashMap<>();
        final List<Role> insertedRoles = new ArrayList<>();

        for (final Role role : (List<Role>) roles) {
            try {
                // The role returned by the service, not the one passed in, is what gets announced
                // and counted.
                insertedRoles.add(
                        this.usersAndRolesService.insertRole(
                                this.getConnection(),
                                role));
            } catch (final Exception e) {
                failures.put(role, e);
            }
        }

        for (final Role role : insertedRoles) {
            this.appWindow.getNotifier()
                    .fireInserted(
                            new ActionTarget(
                                    this.getConnection(),
                                    this.database),
                            role);
        }

        if (!insertedRoles.isEmpty()) {
            final int size = insertedRoles.size();

            final String roleTag = DocumentMessages.pluralize("role", size);
            // A size of 1 reads "was" and a size of 2 or more reads "were"; the noun comes from
            // DocumentMessages.pluralize.
            final String message = size + " " + roleTag + (size < 2 ? " was" : " were") + " inserted.";

            MessageDialogs.showInfo(
                    this.getShell(),
                    "Operation status",
                    message);
        }

        if (!failures.isEmpty()) {
            // One summary line per failed role, joined by newlines. The lines come from a HashMap,
            // so they need not follow insert order.
            final String message = failures.entrySet()
                    .stream()
                    .map(e -> ThrowableUtils.getSummary(
                            "Failed to insert: " + e.getKey()
                                    .getName(),
                            e.getValue()))
                    .collect(
                            Collectors.joining("\n"));

            MessageDialogs.showErrorDialog(
                    this.getShell(),
                    "Operation status",
                    message);
        }
    }

    /**
     * Prefixes Copy_of_ until the name clashes neither with a role in this tab's list nor with a
     * name already given during this paste, then records the result. For example, pasting ops
     * where ops and Copy_of_ops already exist yields Copy_of_Copy_of_ops. Only names are compared,
     * not databases.
     */
    private void uniqueCopyName(final Role role, final List<Role> roles, final List<String> namesUsedByOperation) {

        final List<String> names = roles
                .stream()
                .map(u -> u.getName())
                .toList();

        String name = role.getName();

        while (names.contains(name) || namesUsedByOperation.contains(name)) {
            name = "Copy_of_" + name;
        }

        role.setName(name);
        namesUsedByOperation.add(name);
    }

    /**
     * Retargets a copied role to databaseName: its own database, its granted roles and its
     * inherited roles always move. Privilege and direct-privilege resources follow the rule in the
     * branch below, and database names are normalized before they are compared with admin.
     */
    private void changeOwner(
            final Role role,
            final String databaseName) {
        final String adminTag = "admin";

        // Read before setDatabase on the next line; otherwise the admin test would see the new
        // database instead of the source one.
        final String currentOwner = DocumentMessages.normalize(role.getDatabase());
        role.setDatabase(databaseName);

        // a role copied from admin only moves its references that point to admin
        if (currentOwner.equals(adminTag)) {
            role.getPrivileges()
                    .forEach(r -> {
                        final String roleOwner = DocumentMessages.normalize(r.getResource()
                                .getDatabase());
                        if (roleOwner.equals(adminTag)) {
                            r.getResource()
                                    .setDatabase(databaseName);
                        }
                    });

            role.getDirectPrivileges()
                    .forEach(r -> {
                        final String roleOwner = DocumentMessages.normalize(r.getResource()
                                .getDatabase());
                        if (roleOwner.equals(adminTag)) {
                            r.getResource()
                                    .setDatabase(databaseName);
                        }
                    });
        } else {
            // For a source other than admin, every privilege resource moves. For example, a role
            // copied from sales into reports whose resource names billing ends up with its
            // resource on reports.
            role.getPrivileges()
                    .forEach(r -> r.getResource()
                            .setDatabase(databaseName));

            role.getDirectPrivileges()
                    .forEach(r -> r.getResource()
                            .setDatabase(databaseName));
        }

        // Granted and inherited role references move in every case, including roles copied from
        // admin.
        role.getRoles()
                .forEach(r -> r.setDatabase(databaseName));

        role.getInheritedRoles()
                .forEach(r -> r.setDatabase(databaseName));
    }

    /**
     * Opens the dialog in add mode on a USER-type role with an empty name in this database. The
     * dialog's role is announced as inserted only when the dialog returns OK.
     */
    final void addRole() {
        if (!PermissionChecker.check(this.getShell(), Feature.USERS_TAB)) {
            return;
        }

        final RoleDialog dialog = new RoleDialog(
                this.getShell(),
                this.usersAndRolesService,
                DialogMode.ADD_NEW_2_6);

        dialog.setConnection(
                this.getConnection());

        final Role role = new Role("", this.database);
        role.setType(RoleType.USER);
        dialog.setRole(role);

        if (dialog.open() != Window.OK) {
            return;
        }

        final Role newRole = dialog.getRole();

        this.appWindow.getNotifier()
                .fireInserted(
                        new ActionTarget(
                                this.getConnection(),
                                this.database),
                        newRole);
    }

    /**
     * Acts only when exactly one role is selected. Roles that are not USER type open in view mode,
     * and a view is never announced as an update, even if the dialog closes with OK.
     */
    final void editRole() {
        if (!PermissionChecker.check(this.getShell(), Feature.USERS_TAB)) {
            return;
        }

        final var selection = (IStructuredSelection) this.roleViewer.getSelection();

        if (selection.size() != 1) {
            return;
        }

        final var selected = (Role) selection.getFirstElement();
        final DialogMode dialogMode;

        if (!selected.getType()
                .equals(RoleType.USER)) {
            dialogMode = DialogMode.VIEW_2_6;
        } else {
            dialogMode = DialogMode.EDIT_2_6;
        }

        final RoleDialog dialog = new RoleDialog(this.getShell(),
                this.usersAndRolesService,
                dialogMode);

        dialog.setConnection(this.getConnection());
        dialog.setRole(selected);

        if (dialog.open() != Window.OK || dialogMode == DialogMode.VIEW_2_6) {
            return;
        }

        final Role newRole = dialog.getRole();

        this.appWindow.getNotifier()
                .fireUpdated(
                        new ActionTarget(
                                this.getConnection(),
                                this.database),
                        newRole);
    }

    /**
     * Checks run in order: permission, a non-empty selection, canRemoveSelection, and then a
     * dedicated message for a single built-in role. Only non-built-in roles reach dropRoles, and
     * only after a yes/no confirmation.
     */
    protected void removeRoles() {
        if (!PermissionChecker.check(this.getShell(), Feature.USERS_TAB)) {
            return;
        }

        final TableItem[] selItems = this.roleTable.getSelection();
        if (selItems == null || selItems.length == 0) {
            return;
        }

        if (!this.canRemoveSelection()) {
            return;
        }

        if (selItems.length == 1 &&
                selItems[0].getData() instanceof Role &&
                ((Role) selItems[0].getData()).getType()
                        .equals(RoleType.BUILTIN)) {
            MessageDialogs.showInfo(
                    this.getShell(),
                    "Remove Role",
                    "Built-in roles cannot be removed.");
            return;
        }

        // Table items whose data is not a Role are skipped, as are BUILTIN roles.
        final List<Role> selectedRoles = new ArrayList<>();

        for (final TableItem item : selItems) {
            if (item.getData() instanceof Role) {
                final var role = (Role) item.getData();
                if (!role.getType()
                        .equals(RoleType.BUILTIN)) {
                    selectedRoles.add(role);
                }
            }
        }

        if (selectedRoles.isEmpty()) {
            MessageDialogs.showInfo(
                    this.getShell(),
                    "Remove Role",
                    "Built-in roles cannot be removed.");
            return;
        }

        // Wording depends on the count: one role gives the singular question, three give "Remove 3
        // selected user-defined roles?".
        final boolean doIt = MessageDialogs.confirmYesNo(
                this.getShell(),
                "Remove Roles",
                selectedRoles.size() == 1 ? "Remove selected user-defined role?"
                        : "Remove " + selectedRoles.size() + " selected user-defined roles?");
        if (!doIt) {
            return;
        }

        this.setActionsEnabled(false); // disable UI actions until we're done
        // The display is taken now, and display::asyncExec is handed to dropRoles as its final
        // argument.
        final Display display = this.getShell()
                .getDisplay();
        this.usersAndRolesService.dropRoles(
                this.getConnection(),
                selectedRoles,
                roles -> {
                    this.appWindow.getNotifier()
                            .fireRemoved(
                                    new ActionTarget(
                                            this.getConnection(),
                                            this.database),
                                    roles.stream()
                                            .map(Role::getName)
                                            .collect(Collectors.toList()));
                    this.setActionsEnabled(true); // re-enable on success
                },
                (roles, role, t) -> {
                    this.appWindow.getNotifier()
                            .fireRemoved(
                                    new ActionTarget(
                                            this.getConnection(),
                                            this.database),
                                    roles.stream()
                                            .map(Role::getName)
                                            .collect(Collectors.toList()));
                    String name = "";
                    if (role != null) {
                        name = role.getName();
                    }
                    MessageDialogs.showThrowableError(
                            this.getShell(),
                            "Remove Roles",
                            "Failed to remove role " + name,
                            t);
                    this.setActionsEnabled(true); // re-enable on failure
                },
                display::asyncExec);
    }

    /**
     * Reloads the whole list and reselects the inserted role by name and database.
     */
    public void onRoleInserted(
            final Role role) {
        this.loadRoles(role);
    }

    /**
     * Reloads the whole list and reselects the updated role by name and database.
     */
    public void onRoleUpdated(
            final Role role) {
        this.loadRoles(role);
    }

    /**
     * Removes rows locally with no server round trip. Matching is by name only, so every role in
     * the list with a listed name goes, whatever its database. The viewer sees the change because
     * roles is its input.
     */
    public void removeRolesByName(
            List<String> roleNames) {
        final List<Role> rolesToRemove = this.roles.stream()
                .filter(r -> roleNames.contains(r.getName()))
                .collect(Collectors.toList());

        Role r;
        for (final Iterator iter = rolesToRemove.iterator(); iter.hasNext();) {
            r = (Role) iter.next();
            this.roles.remove(r);
        }

        this.roleViewer.refresh(true, true);
    }

    /**
     * Does nothing once any of these controls is disposed, for example when a removal callback
     * runs after the tab has closed. Enabling defers to updateButtons, so each button returns to
     * the state its selection allows rather than all being switched on.
     */
    protected void setActionsEnabled(
            final boolean enable) {
        if (SwtUtils.anyDisposed(
                this.roleTable,
                this.addButton,
                this.editButton,
                this.removeButton,
                this.refreshButton)) {
            return;
        }

        this.roleTable.setEnabled(enable);
        if (enable) {
            this.updateButtons();
        } else {
            this.addButton.setEnabled(false);
            this.editButton.setEnabled(false);
            this.removeButton.setEnabled(false);
            this.refreshButton.setEnabled(false);

        }
    }

    /**
     * Maps the combo index to a filter. An index of -1 (no selection) or any index above 2 falls
     * back to ALL.
     */
    private RoleFilter selectedFilter() {
        switch (this.filterCombo.getSelectionIndex()) {
            case 0:
                return RoleFilter.ALL;
            case 1:
                return RoleFilter.USER;
            case 2:
                return RoleFilter.BUILTIN;
        }
        return RoleFilter.ALL;
    }

    /**
     * Refresh is always enabled, and Add depends only on read-only. With no selection, Edit and
     * Remove turn off. With several selected, Edit goes back to the Edit label and turns off. With
     * one Role selected, Edit shows View or Edit and is enabled unless the tab is read-only.
     */
    protected void updateButtons() {
        final TableItem[] selection = this.roleTable.getSelection();

        this.refreshButton.setEnabled(true);
        this.addButton.setEnabled(
                !this.isReadOnly());

        if (selection == null || selection.length == 0) {
            this.editButton.setEnabled(false);
            this.removeButton.setEnabled(false);
            return;
        }

        if (selection.length > 1) {
            this.editButton.setText(RolesTab.EDIT_LABEL);
            this.editButton.setEnabled(false);
        } else {
            if (selection[0].getData() instanceof Role) {
                this.editButton.setText(
                        this.editButtonLabel());
                this.editButton.setEnabled(
                        !this.isReadOnly());
            }
        }

        // Remove needs write access and a selection made up only of USER-type roles.
        this.removeButton.setEnabled(
                !this.isReadOnly() && this.canRemoveSelection());
    }

    /**
     * False for an empty selection or when any Role in it is not USER type. Items whose data is
     * not a Role do not block removal.
     */
    protected boolean canRemoveSelection() {
        final TableItem[] selection = this.roleTable.getSelection();

        if (selection == null || selection.length == 0) {
            return false;
        }

        for (final var element : selection) {
            if (element.getData() instanceof Role &&
                    !((Role) element.getData()).getType()
                            .equals(RoleType.USER)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Returns an empty string unless exactly one Role is selected; otherwise View for any type
     * other than USER, and Edit for USER.
     */
    protected String editButtonLabel() {
        final TableItem[] selPaths = this.roleTable.getSelection();

        if (selPaths == null || selPaths.length != 1) {
            return "";
        }

        if (!(selPaths[0].getData() instanceof Role)) {
            return "";
        }

        if (!((Role) selPaths[0].getData()).getType()
                .equals(RoleType.USER)) {
            return RolesTab.VIEW_LABEL;
        } else {
            return RolesTab.EDIT_LABEL;
        }
    }

    /**
     * Saves the info bar, the database (an empty string when null), the base state and the
     * connection id. getConnection must be non-null here because getId is called on it.
     */
    public TabState toSettings() {
        final TabState settings = new TabState();
        this.fillSettings(settings);
        this.saveBaseState(settings);
        settings.put("connectionId", this.getConnection()
                .getId()
                .toString());
        return settings;
    }

    private void fillSettings(final TabState settings) {
        settings.setInfoBar(this.collectionPanel);
        settings.put(
                "database",
                Strings.nullToEmpty(this.database));
    }

    /**
     * The tab's state is the same TabState that toSettings builds.
     */
    @Override
    public CompositeBase getState() {
        return this.toSettings();
    }
}
