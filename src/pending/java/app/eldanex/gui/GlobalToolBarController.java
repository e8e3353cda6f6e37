package app.eldanex.gui;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

import app.session.accessmanager.ToolbarSettings;
import t3.menu.ServerMenus;
import t3.tasks.ui.TaskType;
import app.utils.Feature;
import app.utils.ToolbarTool;
import t3.utils.gui.icons.IconKey;
import app.utils.support.MessageBuilder;

/**
 * Builds the global toolbar from a fixed list of tools, lets the user toggle each one through a
 * right-click check menu, and moves tools that no longer fit into an overflow menu as the toolbar
 * is resized.
 */
public class GlobalToolBarController
    extends CallbackSink
{
    private final Image dataTransferImage;
    private final Image manageAccessImage;
    private final Image overflowImage;
    private final Image connectImage;
    private final Image tasksImage;

    final ToolBar toolBar;

    private final Menu contextMenu;

    private final ToolbarSettings featureStore;
    /**
     * Stays false until the shell is first shown, so overflow is not computed against a toolbar
     * that has not yet been sized.
     */
    private       boolean         shellResized;

    /**
     * Holds one ToolbarEntry per tool in the order they were added; this order decides both
     * toolbar layout and which tools overflow first, since later entries overflow first.
     */
    private final ArrayList   features;
    /**
     * Incremented on every resize event so that only the timer scheduled by the latest event does
     * any work.
     */
    private       int         refreshCounter;
    private       boolean     overflowMenuCreated;

    /**
     * Static, so the last measured width of the separator plus overflow button is shared by every
     * instance; 32 is only used before any overflow button has been measured.
     */
    private static int        overflowButtonWidth = 32;

    public GlobalToolBarController( ToolBar toolbar )
    {
        dataTransferImage   = loadIcon(IconKey.DataTransfer);
        manageAccessImage   = loadIcon(IconKey.ManageAccessFolder);
        overflowImage      = loadIcon(IconKey.MoreItems);
        connectImage        = loadIcon(IconKey.CreateNewConnection);
        tasksImage          = loadIcon(IconKey.Tasks);
        shellResized        = false;

        featureStore        = ToolbarSettings.getInstance();
        features            = new ArrayList();
        refreshCounter      = 0;
        overflowMenuCreated = false;

        this.toolBar        = toolbar;

        contextMenu         = new Menu(toolbar.getShell());
    }

    /**
     * The IDs of every tool this toolbar can show, in no particular order since it is a HashSet.
     */
    public static Set getFeatureIds()
    {
        Set set = new HashSet();
        set.add(ToolbarTool.CONNECT.getId());
        set.add(ToolbarTool.VIEWER.getId());
        set.add(ToolbarTool.INTELLISHELL.getId());
        set.add(ToolbarTool.SQL.getId());
        set.add(ToolbarTool.AGGREGATE.getId());
        set.add(ToolbarTool.QUERY_PROFILER.getId());
        set.add(ToolbarTool.COMPARE.getId());
        set.add(ToolbarTool.SCHEMA.getId());
        set.add(ToolbarTool.RESCHEMA.getId());
        set.add(ToolbarTool.TASKS.getId());
        set.add(ToolbarTool.DATAMASKING.getId());
        set.add(ToolbarTool.DATATRANSFER.getId());
        set.add(ToolbarTool.MANAGEACCESS.getId());
        set.add(ToolbarTool.FEEDBACK.getId());
        return set;
    }

    /**
     * The order of the addFeature calls is the order of the toolbar and of the context menu. The
     * last argument adds a separator after that tool.
     */
    public void buildToolBar()
    {
        createSeparator(toolBar);

        addFeature(ToolbarTool.CONNECT,        () -> addConnectItem(toolBar, connectImage), true);

        addFeature(ToolbarTool.VIEWER,
                   () -> addActionItem(toolBar,
                                        new ToolbarItem(ToolbarTool.VIEWER,
                                                        Feature.COLLECTION_TAB,
                                                        IconKey.Collection,
                                                        () -> appWindow.openCollectionViewer("globalToolbar"))), true);
        
        addFeature(ToolbarTool.INTELLISHELL,
                   () -> addActionItem(toolBar,
                                        new ToolbarItem(ToolbarTool.INTELLISHELL,
                                                        Feature.INTELLISHELL,
                                                        IconKey.IntelliShell,
                                                        () -> appWindow.openIntelliShell("globalToolbar"))), false);

        addFeature(ToolbarTool.SQL,
                    () -> addActionItem(toolBar,
                                        new ToolbarItem(ToolbarTool.SQL,
                                                        Feature.SQL_QUERY,
                                                        IconKey.SQL,
                                                        () -> appWindow.openSqlQuery("globalToolbar"))), true);

        addFeature(ToolbarTool.AGGREGATE,
                    () -> addActionItem(toolBar,
                                        new ToolbarItem(ToolbarTool.AGGREGATE,
                                                        Feature.AGGREGATION_EDITOR,
                                                        IconKey.Aggregation,
                                                        () -> appWindow.openAggregationEditor("globalToolbar"))), false);

        addFeature(ToolbarTool.QUERY_PROFILER,
                    () -> addActionItem(toolBar,
                                        new ToolbarItem(ToolbarTool.QUERY_PROFILER,
                                                        Feature.QUERY_PROFILER,
                                                        IconKey.QueryProfiler,
                                                        () -> appWindow.openQueryProfiler())), true);

        addFeature(ToolbarTool.COMPARE,
                    () -> addActionItem(toolBar,
                                        new ToolbarItem(ToolbarTool.COMPARE,
                                                        Feature.COMPARE_AND_SYNC,
                                                        IconKey.DCS,
                                                        () -> appWindow.getToolLauncher().openCompareAndSync())), false);

        addFeature(ToolbarTool.SCHEMA,
                    () -> addActionItem(toolBar,
                                        new ToolbarItem(ToolbarTool.SCHEMA,
                                                        Feature.SCHEMA_EXPLORER,
                                                        IconKey.SchemaExplorer,
                                                        () -> appWindow.getToolLauncher().openSchemaExplorer())), true);

        addFeature(ToolbarTool.RESCHEMA,
                    () -> addActionItem(toolBar,
                                        new ToolbarItem(ToolbarTool.RESCHEMA,
                                                        Feature.RESCHEMA,
                                                        IconKey.Reschema,
                                                        () -> appWindow.openTask(TaskType.RESCHEMA))), false);

        addFeature(ToolbarTool.TASKS,           this::createTasksItem, true);
        addFeature(ToolbarTool.DATAMASKING,
                    () -> addActionItem(toolBar,
                                        new ToolbarItem(ToolbarTool.DATAMASKING,
                                                        Feature.DATA_MASKING,
                                                        IconKey.DataMasking,
                                                        () -> appWindow.openTask(TaskType.DATA_MASKING))), false);

        addFeature(ToolbarTool.DATATRANSFER,    this::createDataTransferItem, false);
        addFeature(ToolbarTool.MANAGEACCESS,    this::createManageAccessItem, false);
        addFeature(ToolbarTool.FEEDBACK,
                    () -> addActionItem(toolBar,
                                        new ToolbarItem(ToolbarTool.FEEDBACK,
                                                        null,
                                                        IconKey.GlobalToolBarFeedbackMinimized,
                                                        () -> Program.launch(MessageBuilder.getInstance().getFeedbackUrl()))), false);

        // Attached last so no resize refresh runs before every entry exists.
        attachListeners();
    }

    /**
     * The context menu, filled by addFeature, is shown when the user right-clicks the toolbar.
     */
    private void attachListeners()
    {
        toolBar.setMenu(contextMenu);
        toolBar.getShell().addListener(SWT.Show,
                                        (Event evt) -> shellResized = true);
        toolBar.addListener(SWT.Resize,
                             (Event evt) ->
                            {
                                // Wraps the counter back to zero so it stays small; a pending
                                // timer from before the reset simply no longer matches.
                                if (refreshCounter > 1000)
                                {
                                    refreshCounter = 0;
                                }

                                // only the last resize within the delay triggers a refresh
                                final int callCount = ++refreshCounter;
                                // Each timer waits 90 ms and then checks whether it is still the
                                // latest, so a burst of resize events gives a single refresh.
                                toolBar.getDisplay().timerExec(90, () -> {
                                    if (callCount != refreshCounter)
                                    {
                                        return;
                                    }
                                    // The timer can fire after the toolbar has been disposed, for
                                    // example when the window closes within the 90 ms wait.
                                    if (toolBar.isDisposed())
                                    {
                                        return;
                                    }
                                    refreshToolBar();
                                });
                            });
    }

    /**
     * Without remote tools this is a plain button. With remote tools it is a drop-down whose menu
     * is supplied by LocalTasksMenuAdapter.
     */
    private ToolItem createTasksItem()
    {
        if (!ServerMenus.canUseRemoteTools())
        {
            return addActionItem(toolBar,
                                 new ToolbarItem(ToolbarTool.TASKS,
                                                 Feature.TASKS,
                                                 IconKey.Tasks,
                                                 () -> appWindow.openTasks()));
        }

        ToolItem toolItem = addItem(toolBar, SWT.DROP_DOWN, ToolbarTool.TASKS.getName(), false);
        toolItem.setImage(tasksImage);
        toolItem.addSelectionListener(new LocalTasksMenuAdapter(this, toolItem));
        return toolItem;
    }

    private ToolItem createDataTransferItem()
    {
        ToolItem toolItem = addItem(toolBar, SWT.DROP_DOWN, ToolbarTool.DATATRANSFER.getName(), false);
        toolItem.setImage(dataTransferImage);
        toolItem.addSelectionListener(new ImportExportMenuListener(this, toolItem));
        return toolItem;
    }

    private ToolItem createManageAccessItem()
    {
        ToolItem toolItem = addItem(toolBar, SWT.DROP_DOWN, ToolbarTool.MANAGEACCESS.getName(), false);
        toolItem.setImage(manageAccessImage);
        toolItem.addSelectionListener(new UsersRolesMenuListener(this, toolItem));
        return toolItem;
    }

    /**
     * Adds the entry to features whether or not it is enabled, so it can be switched on later. It
     * also adds a check item to the context menu. The supplier is kept so the item can be rebuilt
     * on every refresh.
     */
    private void addFeature( ToolbarTool feature, Supplier supplier, boolean isSeparatorRequired )
    {
        boolean     isEnabled    = featureStore.getEnabledToolItems().contains(feature.getId());
        ToolbarEntry   toolbarItem  = new ToolbarEntry(feature.getId(), supplier, isSeparatorRequired, isEnabled);

        if (isEnabled)
        {
            toolbarItem.primaryItem   = (ToolItem)supplier.get();
            toolbarItem.secondaryItem = isSeparatorRequired ? createSeparator(toolBar) : null;
            // order holds the pixel width of the item plus its separator, and overflow uses it.
            // For example, a 40 px button with a 6 px separator gives 46.
            toolbarItem.order         = itemWidth(toolbarItem.primaryItem) + itemWidth(toolbarItem.secondaryItem);
        }

        features.add(toolbarItem);

        MenuItem menuItem = new MenuItem(contextMenu, SWT.CHECK);
        menuItem.setText(feature.getName());
        menuItem.setSelection(isEnabled);

        menuItem.addListener(SWT.Selection,
                          (evt) ->
                          {
                                // The selection is stored before the refresh so the rebuilt
                                // toolbar reflects it. The stored set is then taken from every
                                // entry that is still selected, not only this one.
                                toolbarItem.selected = menuItem.getSelection();
                                refreshToolBar();

                                Set set = (Set)features.stream()
                                                       .filter(item -> ((ToolbarEntry)item).selected)
                                                       .map(  item -> ((ToolbarEntry)item).id      )
                                                       .collect(Collectors.toSet());

                                featureStore.setEnabledToolItems(set);
                        });
    }

    /**
     * Redraw is turned off on the parent so tearing down and rebuilding the items does not
     * flicker. The finally block makes sure it is turned back on even if a step throws.
     */
    private void refreshToolBar()
    {
        toolBar.getParent().setRedraw(false);
        try
        {
            // Overflow is computed before clearItems, while the current items still hold their
            // sizes.
            updateOverflowState();
            clearItems();

            createSeparator(toolBar);
            layoutItems(features);

            toolBar.getParent().layout(true, true);
        }
        finally
        {
            toolBar.getParent().setRedraw(true);
        }
    }

    /**
     * Unselected entries lose their item references because clearItems has already disposed those
     * widgets. Every hidden entry asks for the overflow button, but addOverflowButton creates it
     * only once per rebuild.
     */
    private void layoutItems( List list )
    {
        for(Iterator iter = list.iterator(); iter.hasNext(); )
        {
            ToolbarEntry toolbarItem = (ToolbarEntry)iter.next();
            if (toolbarItem.selected == false)
            {
                toolbarItem.primaryItem   = null;
                toolbarItem.secondaryItem = null;
                continue;
            }

            if (toolbarItem.hidden)
            {
                addOverflowButton();
                continue;
            }

            toolbarItem.primaryItem   = (ToolItem)toolbarItem.itemSupplier.get();
            toolbarItem.secondaryItem = toolbarItem.fixedPosition ? createSeparator(toolBar) : null;
            // An entry enabled only after startup has order 0 and is measured here the first time
            // it is laid out. After that the stored width is reused.
            if (toolbarItem.order == 0)
            {
                toolbarItem.order = itemWidth(toolbarItem.primaryItem) +
                                    itemWidth(toolbarItem.secondaryItem);
            }
        }
    }

    /**
     * Disposes every item and drops it from the action maps so nothing points to a disposed
     * widget, then disposes child controls as well. It clears the overflow flag so the next layout
     * can create the button again.
     */
    private void clearItems()
    {
        for(ToolItem toolItem : toolBar.getItems())
        {
            if (toolItem.isDisposed() == false)
            {
                toolItem.dispose();
                ToolbarItem toolbarItem = (ToolbarItem)itemActions.remove( toolItem );

                if (toolbarItem != null)
                {
                    actionItems.remove( toolbarItem.getProvider() );
                }
            }
        }

        for(Iterator iter = Arrays.asList(toolBar.getChildren()).iterator(); iter.hasNext(); )
        {
            ((Control)iter.next()).dispose();
        }

        overflowMenuCreated = false;
    }

    final void addMenuItem( Menu menu, String name, Runnable action )
    {
        MenuItem menuItem = new MenuItem(menu, SWT.PUSH);
        menuItem.setText(name);
        menuItem.addListener(SWT.Selection, (evt) -> action.run());
    }

    final void addTasksMenuItem( Menu menu )
    {
        if (ServerMenus.canUseRemoteTools())
        {
            MenuItem menuItem = new MenuItem(menu, SWT.CASCADE);
            menuItem.setText("Remote Tasks");
            ServerMenus.attachServerMenu(menuItem, url -> Program.launch(url + "/tasks?view=tasks"));
        }
    }

    /**
     * Measures the separator plus the button so the next overflow pass can reserve that space. The
     * menu is anchored at the button's lower-left corner.
     */
    private void addOverflowButton()
    {
        if (overflowMenuCreated) return;

        ToolItem separator   = addSeparator(toolBar);
        ToolItem toolItem    = new ToolItem(toolBar, SWT.PUSH);
        toolItem.setImage(overflowImage);
        overflowButtonWidth  = itemWidth(separator) + itemWidth(toolItem);

        Menu overflowMenu    = new Menu(toolBar);

        toolItem.addListener(SWT.Selection,
                                (Event evt) ->
                                {
                                    Rectangle upperLeft = toolItem.getBounds();
                                    overflowMenu.setLocation(toolBar.toDisplay(upperLeft.x, upperLeft.height));
                                    overflowMenu.setVisible(true);
                                });

        fillOverflowMenu(overflowMenu);
        overflowMenuCreated = true;
    }

    /**
     * Only hidden entries get menu items, and they appear in features order. Data Transfer and
     * Manage Access expand into their sub-actions, because in the toolbar they are drop-downs.
     */
    private void fillOverflowMenu( Menu menu )
    {
        for(ToolbarEntry toolbarItem : (ArrayList<ToolbarEntry>)features)
        {
            if (toolbarItem.hidden == false) continue;

            if      (ToolbarTool.MANAGEACCESS  .getId().equals(toolbarItem.id))
            {
                addMenuItem(menu, "Manage Access - Users", () -> appWindow.openUserManagement());
                addMenuItem(menu, "Manage Access - Roles", () -> appWindow.openRoleManagement());
            }
            else if (ToolbarTool.DATATRANSFER   .getId().equals(toolbarItem.id))
            {
                addMenuItem(menu, "Data Transfer - Export",     () -> appWindow.openExport());
                addMenuItem(menu, "Data Transfer - Import",     () -> appWindow.openImport());
                addMenuItem(menu, "Data Transfer - SQL > MongoDB Migration", () -> appWindow.openTask(TaskType.MIGRATION_FROM_SQL));
                addMenuItem(menu, "Data Transfer - MongoDB > SQL Migration", () -> appWindow.openTask(TaskType.MIGRATION_TO_SQL));
            }
            else if (ToolbarTool.DATAMASKING    .getId().equals(toolbarItem.id))
            {
                addMenuItem(menu, ToolbarTool.DATAMASKING.getName(),  () -> appWindow.openTask(TaskType.DATA_MASKING));
            }
            else if (ToolbarTool.TASKS          .getId().equals(toolbarItem.id))
            {
                addMenuItem(menu, ToolbarTool.TASKS      .getName(),  () -> appWindow.openTasks());
            }
            else if (ToolbarTool.RESCHEMA       .getId().equals(toolbarItem.id))
            {
                addMenuItem(menu, ToolbarTool.RESCHEMA   .getName(),  () -> appWindow.openTask(TaskType.RESCHEMA));
            }
            else if (ToolbarTool.SCHEMA         .getId().equals(toolbarItem.id))
            {
                addMenuItem(menu, ToolbarTool.SCHEMA     .getName(),  () -> appWindow.getToolLauncher().openSchemaExplorer());
            }
            else if (ToolbarTool.COMPARE        .getId().equals(toolbarItem.id))
            {
                addMenuItem(menu, ToolbarTool.COMPARE    .getName(),  () -> appWindow.getToolLauncher().openCompareAndSync());
            }
            else if (ToolbarTool.QUERY_PROFILER .getId().equals(toolbarItem.id))
            {
                addMenuItem(menu, ToolbarTool.QUERY_PROFILER.getName(),
                                                               () -> appWindow.openQueryProfiler());
            }
            else if (ToolbarTool.AGGREGATE      .getId().equals(toolbarItem.id))
            {
                addMenuItem(menu, ToolbarTool.AGGREGATE  .getName(),  () -> appWindow.openAggregationEditor("globalToolbar"));
            }
            else if (ToolbarTool.SQL            .getId().equals(toolbarItem.id))
            {
                addMenuItem(menu, ToolbarTool.SQL        .getName(),  () -> appWindow.openSqlQuery("globalToolbar"));
            }
            else if (ToolbarTool.INTELLISHELL   .getId().equals(toolbarItem.id))
            {
                addMenuItem(menu, ToolbarTool.INTELLISHELL.getName(), () -> appWindow.openIntelliShell("globalToolbar"));
            }
            else if (ToolbarTool.VIEWER         .getId().equals(toolbarItem.id))
            {
                addMenuItem(menu, ToolbarTool.VIEWER     .getName(),  () -> appWindow.openCollectionViewer("globalToolbar"));
            }
            else if (ToolbarTool.CONNECT        .getId().equals(toolbarItem.id))
            {
                addMenuItem(menu, ToolbarTool.CONNECT    .getName(),  () -> addConnectItem(toolBar, connectImage));
            }
            else if (ToolbarTool.FEEDBACK       .getId().equals(toolbarItem.id))
            {
                addMenuItem(menu, ToolbarTool.FEEDBACK   .getName(),  () -> { Program.launch(MessageBuilder.getInstance().getFeedbackUrl()); });
            }
        }
    }

    /**
     * Returns 0 for a null or disposed item, which also covers entries that have no separator.
     */
    private int itemWidth( ToolItem toolItem )
    {
        if (   (toolItem         == null)
            || (toolItem.isDisposed() == true) ) return 0;

        Rectangle bound = toolItem.getBounds();
        return bound != null ? bound.width : 0;
    }

    /**
     * An entry is hidden once the running total of widths reaches the free width, so the item that
     * exactly fills the space also overflows. For example, with 300 px free and widths 120, 120
     * and 80, the totals are 120, 240 and 320, so the third entry is hidden. Space for the
     * overflow button is taken off only if the button already exists.
     */
    private void updateOverflowState()
    {
        if (      (toolBar.isDisposed() == true)
            || (shellResized        == false) ) return;

        int freeSpace    = toolBar.getClientArea().width;
        if (freeSpace <= 0) return;

        freeSpace       -= overflowMenuCreated ? overflowButtonWidth : 0;

        // items whose cumulative width no longer fits go to the overflow menu
        int requiredSpace = 0;
        for(Iterator iter = features.iterator(); iter.hasNext(); )
        {
            ToolbarEntry toolbarItem = (ToolbarEntry)iter.next();
            if (toolbarItem.selected == false) continue;

            requiredSpace += toolbarItem.order;
            toolbarItem.hidden = freeSpace <= requiredSpace;
        }
    }
}
