/*
 * A sidebar section showing the user's resources in a ResourceTreeView, with toolbar items that
 * depend on feature flags: add local repository, add shared folder with manage access, and refresh
 * last. The detail area uses a StackLayout that swaps between the tree and an "updating" panel
 * with a spinner. refreshPane shows that panel, starts sharing-service reloads, reloads the tree
 * and uses a background thread to switch back after at least one second. The tree's model serves
 * as the sharing client, whose refresh notifications stamp the refresh tooltip with the time.
 * Visibility and split sizes are saved through AiSettingsChecker.
 */
package t3.eldanex.gui.resources;

import java.time.Instant;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.function.BiConsumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.pmw.tinylog.Logger;

import app.eldanex.gui.AppWindow;
import t3.sharing.client.QuickShareService;
import app.queries.tree.SharedFolderNode;
import app.queries.tree.ResourceTreeView;
import app.queries.tree.TreeModel;
import t3.sharing.folders.SharedFoldersService;
import app.utils.BackgroundTask;
import app.utils.FeatureFlag;
import t3.utils.accessibility.AccessibilityUtil;
import t3.utils.gui.LoadingSpinner;
import t3.utils.gui.SpinnerKind;
import t3.utils.gui.icons.IconKey;
import t3.utils.gui.icons.IconRegistry;
import t3.utils.gui.theming.Theme;
import t3.utils.gui.theming.ThemeColors;
import t3.utils.settings.AiSettingsChecker;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.GridLayoutBuilder;
import t3.utils.swt.SwtUtils;
import t3.utils.time.TimeUtils;

public class
MyResourcesPane
        extends SidebarSection
{
    /**
     * Key under which this pane's split sizes are stored in the AiSettingsChecker pane-size map.
     */
    private final String paneSizeKey = "myResourcesPaneSize";

    ResourceTreeView resourceTree;
    /**
     * onNotification replaces this value only while it is non-null.
     */
    protected Instant lastUpdated = Instant.now();
    /**
     * Empty until the first notification or refresh, so the refresh item starts with no tooltip
     * text.
     */
    protected String refreshTooltip = "";

    protected ToolItem refreshItem;
    protected ToolItem manageAccessItem;

    private ToolItem addFolderItem;
    private ToolItem addRepoItem;

    private LoadingSpinner spinner;
    private Composite updatingPanel;
    /**
     * Kept in a field so the same listener instance that is added to the sharing client can later
     * be removed from it.
     */
    final BiConsumer refreshListener = (BiConsumer<SharedFolderNode, String>) this::onNotification;

    public
    MyResourcesPane(Composite parent, int style, AppWindow appWindow)
    {
        super(parent, style, appWindow);
        // Field initialisers such as refreshListener run after super returns, so the listener
        // exists here. Subscription happens only if the tree and its model already exist at this
        // point; otherwise getSharingClient returns null and nothing is registered.
        subscribeToRefresh();
    }

    @Override
    public String
    getTitle()
    {
        return "My resources";
    }

    @Override
    public void
    buildContent()
    {
        if (FeatureFlag.GIT_INTEGRATION.isEnabled())
        {
            addLocalRepoItem();
        }

        if (FeatureFlag.TEAM_SHARING.isEnabled())
        {
            addSharedFolderItem();

            manageAccessItem = new ToolItem(toolBar, SWT.PUSH);
            manageAccessItem.setToolTipText("Manage members rights for the folder");
            manageAccessItem.setImage(IconRegistry.getImage(IconKey.ManageAccessFolder));
            AccessibilityUtil.addToolItemNames(toolBar, Map.of(manageAccessItem, "MY_RESOURCES_MANAGE_ACCESS_BUTTON"));
            manageAccessItem.addSelectionListener(new ControllerSyncListener(this));
            // Stays disabled until updateToolItems sees a selected folder.
            manageAccessItem.setEnabled(false);

            applyToolBarMargin();
        }

        // Refresh is added after the flag-dependent items, so it is always the last tool item.
        addRefreshItem();
    }

    private void
    addRefreshItem()
    {
        refreshItem = new ToolItem(toolBar, SWT.PUSH);
        refreshItem.setToolTipText(this.refreshTooltip);
        refreshItem.setImage(IconRegistry.getImage(IconKey.Refresh));
        refreshItem.addSelectionListener(new RefreshPaneSelectionListener(this));

        applyToolBarMargin();
    }

    private void
    addSharedFolderItem()
    {
        addFolderItem = new ToolItem(toolBar, SWT.PUSH);
        addFolderItem.setToolTipText("Add a new shared folder");
        addFolderItem.setImage(IconRegistry.getImage(IconKey.TeamSharingAddFolder));
        AccessibilityUtil.addToolItemNames(toolBar, Map.of(addFolderItem, "MY_RESOURCES_ADD_SHARED_FOLDER_BUTTON"));
        addFolderItem.addSelectionListener(new AddSharedFolderSelectionListener(this));

        applyToolBarMargin();
    }

    private void
    addLocalRepoItem()
    {
        addRepoItem = new ToolItem(toolBar, SWT.PUSH);
        addRepoItem.setToolTipText("Add a new local repository");
        addRepoItem.setImage(IconRegistry.getImage(IconKey.GitSharingFolder));
        AccessibilityUtil.addToolItemNames(toolBar, Map.of(addRepoItem, "MY_RESOURCES_ADD_LOCAL_REPO_BUTTON"));
        addRepoItem.addSelectionListener(new AddLocalRepoSelectionListener(this));

        applyToolBarMargin();
    }

    private void
    onNotification(SharedFolderNode node, String s)
    {
        // Only the (null, null) notification, which refreshPane also sends, updates the tooltip;
        // any other pair is ignored. The update is posted to the UI thread through refreshItem and
        // skipped if that item is gone.
        if (node == null && s == null)
        {
            SwtUtils.asyncExecIfAlive(refreshItem, (Runnable) () ->
            {
                if (FeatureFlag.TEAM_SHARING.isEnabled())
                {
                    if (lastUpdated != null)
                    {
                        lastUpdated = Instant.now();

                        // The result reads "Refresh the My Resources pane", then a new line and
                        // "Last updated: " followed by the formatted instant.
                        refreshTooltip = "Refresh the My Resources pane" + "\nLast updated: ";
                        refreshTooltip += TimeUtils.formatInstantLong(lastUpdated);
                    }

                    refreshItem.setToolTipText(refreshTooltip);

                    Logger.debug("Server refreshed from the notification server.");
                }
            });
        }
    }

    public void
    refresh()
    {
        resourceTree.refresh();
    }

    final void
    refreshPane()
    {
        // Must be called on the UI thread: the display captured here is what the background thread
        // posts back to, and Display.getCurrent() is null on other threads.
        Display display = Display.getCurrent();

        stackLayout.topControl = updatingPanel;
        getContentArea().layout(true, true);
        spinner.start();

        final long startTimeMillis = System.currentTimeMillis();

        if (FeatureFlag.TEAM_SHARING.isEnabled())
        {
            // These service calls are not awaited; the spinner's timing depends only on the
            // synchronous tree reload and the one-second minimum.
            QuickShareService.INSTANCE.retrieveInvitationsAndNotify();
            QuickShareService.INSTANCE.retrieveQuickSharesAndNotify();
            SharedFoldersService.INSTANCE.setCacheOutdated();
            // The folder fetch runs on the common pool after the cache is flagged as outdated.
            CompletableFuture.runAsync(SharedFoldersService.INSTANCE::getSharedFolders);
        }

        resourceTree.reload();

        // Reuses the notification path so a manual refresh also stamps the tooltip.
        onNotification(null, null);

        new BackgroundTask(() ->
        {
            // Elapsed time covers the synchronous reload too. For example, a 300 ms reload leads
            // to a 700 ms sleep, and a 1500 ms reload skips the sleep.
            long elapsedMillis = System.currentTimeMillis() - startTimeMillis;

            // keep the spinner visible for at least one second
            if (elapsedMillis < 1000)
            {
                try
                {
                    Thread.sleep(1000 - elapsedMillis);
                }
                catch (InterruptedException e)
                {
                    // An interrupt only cuts the wait short; the spinner is still stopped below.
                    Logger.debug("refresh animation interrupted in My resource tree.");
                }
            }

            if (!display.isDisposed())
            {
                // Widgets are touched only on the UI thread, and not at all once the display has
                // been disposed.
                display.asyncExec(() ->
                {
                    spinner.stop();
                    setShowUpdating(false);
                });
            }

        }, "refresh resource pane thread").start();
    }

    public void
    subscribeToRefresh()
    {
        if (getSharingClient() != null)
        {            
            getSharingClient().addRefreshListener(refreshListener);

            if (resourceTree != null)
            {
                // The same listener instance is removed when the tree is disposed, provided the
                // model is still reachable then.
                resourceTree.addDisposeListener(event ->
                {
                    if (getSharingClient() != null)
                    {
                        getSharingClient().removeRefreshListener(refreshListener);
                    }
                });
            }
        }
    }


    @Override
    public void
    bindListeners()
    {
        // A new StackLayout replaces any previous one. The updating panel and the tree are both
        // children of the detail area, and setShowUpdating(false) puts the tree on top at start.
        stackLayout = new StackLayout();

        if (getDetailArea() != null)
        {
            getDetailArea().setLayout(stackLayout);
        }

        this.createUpdatingPanel(getDetailArea());
        this.createResourceTree(getDetailArea());

        setShowUpdating(false);
    }


    public void
    updateToolItems()
    {
        if (resourceTree != null)
        {
            boolean hasQuerySelection = resourceTree.isSelectedHasQuery();
            SharedFolderNode n = resourceTree.getSelectedFolder();

            if (manageAccessItem != null)
            {
                // Enabled for any selected folder. The tooltip says "View" only when a folder is
                // selected that cannot manage members; with no selection it reads "Manage".
                manageAccessItem.setEnabled(n != null);
                manageAccessItem.setToolTipText((n == null || n.canManageMembers()) ? "Manage members rights for the folder" : "View members rights for the folder");
            }

            // Add items are disabled while the selection contains a query. setEnabledIfAlive is
            // used because these items are never created when their feature flag is off.
            SwtUtils.setEnabledIfAlive(addFolderItem, !hasQuerySelection);
            SwtUtils.setEnabledIfAlive(addRepoItem, !hasQuerySelection);
        }
    }

    private void
    createUpdatingPanel(Composite parent)
    {
        this.updatingPanel = new Composite(parent, SWT.NONE);
        this.updatingPanel.setLayout(GridLayoutBuilder.create().build());
        this.updatingPanel.setLayoutData(GridDataBuilder.swtDefaults().grab(true, true).align(SWT.FILL, SWT.FILL).build());

        Composite container = new Composite(updatingPanel, SWT.NONE);
        container.setLayout(GridLayoutBuilder.create().margins(0,0).spacing(0,8).build());

        container.setLayoutData(GridDataBuilder.swtDefaults().grab(true, true).align(SWT.FILL, SWT.CENTER).build());

        Composite spinnerPanel = new Composite(container, SWT.NONE);
        spinnerPanel.setLayout(GridLayoutBuilder.create().margins(0, 0).build());
        spinnerPanel.setLayoutData(GridDataBuilder.swtDefaults().grab(true, false).align(SWT.CENTER, SWT.CENTER).build());

        this.spinner = LoadingSpinner.create(spinnerPanel, SWT.NONE, SpinnerKind.Spinner16x16);

        Composite labelPanel = new Composite(container, SWT.NONE);
        labelPanel.setLayout(GridLayoutBuilder.create().margins(0, 0).spacing(0, 0).build());
        labelPanel.setLayoutData(GridDataBuilder.swtDefaults().grab(true, false).align(SWT.FILL, SWT.FILL).build());

        Label updateLabel = new Label(labelPanel, SWT.WRAP);
        updateLabel.setText("Updating latest resources. This operation may take a few seconds.");
        updateLabel.setLayoutData(GridDataBuilder.swtDefaults().align(SWT.CENTER, SWT.CENTER).grab(true, false).build());
    }

    private void
    createResourceTree(Composite parent)
    {
        // updateToolItems is passed as the tree's callback, so toolbar state follows every
        // selection change.
        this.resourceTree = new ResourceTreeView(
                this.appWindow,
                parent,
                this::updateToolItems
        );

        // Header and tree colours are applied through asyncExec, after the current UI event
        // finishes, rather than during construction.
        resourceTree.getDisplay().asyncExec(() ->
        {
            SwtUtils.setBackgroundIfAlive(headerArea, ThemeColors.getPaneHeaderBackground());
            SwtUtils.setBackgroundIfAlive(getTitleArea(), ThemeColors.getPaneHeaderBackground());
            SwtUtils.setBackgroundIfAlive(this.titleLabel, ThemeColors.getPaneHeaderBackground());
            SwtUtils.setBackgroundIfAlive(getToolbarArea(), ThemeColors.getPaneHeaderBackground());
            SwtUtils.setBackgroundIfAlive(toolBar, ThemeColors.getPaneHeaderBackground());
            SwtUtils.setChildBackgrounds(toolBar, ThemeColors.getPaneHeaderBackground(), new Class[]{ToolBar.class});

            SwtUtils.setBackgroundIfAlive(resourceTree, Theme.getColorOrDefault("primary-background", Display.getDefault().getSystemColor(SWT.COLOR_WIDGET_BACKGROUND)));
        });

        this.resourceTree.setLayoutData(GridDataBuilder.swtDefaults()
                .align(SWT.FILL, SWT.FILL)
                .grab(true, true)
                .build()
        );
    }

    private void
    setShowUpdating(boolean showUpdating)
    {
        if (showUpdating)
        {
            this.stackLayout.topControl = updatingPanel;
        }
        else
        {
            this.stackLayout.topControl = resourceTree;
        }

        // topControl is set even when the content area is missing or disposed; only the relayout
        // is skipped.
        if (SwtUtils.isNullOrDisposed(getContentArea()))
        {
            return;
        }
        this.getContentArea().layout(true, true);
    }

    public TreeModel
    getSharingClient()
    {
        // Null when there is no tree yet or the tree has no model; callers such as
        // subscribeToRefresh check for null.
        if (resourceTree != null)
        {
            if (resourceTree.getModel() != null)
            {
                return resourceTree.getModel();
            }
        }

        return null;
    }

    @Override
    public void
    setVisible(boolean visible)
    {
        super.setVisible(visible);

        // Every visibility change is written to settings immediately.
        AiSettingsChecker.getInstance().setMyResourcesVisible(visible);
        AiSettingsChecker.getInstance().save();
    }

    @Override
    public int[]
    getSizes()
    {
        // Stored sizes take precedence; the superclass sizes are used only as the default when
        // none are stored.
        return AiSettingsChecker.getInstance().getPaneSizes().get(this.paneSizeKey, super.getSizes());
    }

    @Override
    public void
    setSizes(int[] sizes)
    {
        super.setSizes(sizes);
        // The superclass applies the sizes first, then they are stored under paneSizeKey and saved
        // at once.
        AiSettingsChecker.getInstance().getPaneSizes().put(this.paneSizeKey, sizes);
        AiSettingsChecker.getInstance().save();
    }

}
