/*
 * Builds and maintains a global toolbar whose buttons come from a fixed list of tools. Each tool
 * is registered through addFeature, which keeps a ToolbarEntry holding a supplier that creates its
 * ToolItem, and adds a check item to the toolbar's context menu so the user can show or hide the
 * tool. The enabled tool ids are read from and written back to ToolbarSettings. Resize events are
 * debounced into refreshToolBar, which disposes every item and recreates the selected ones from
 * their suppliers. Entries whose cumulative width no longer fits are moved into an overflow menu.
 * buildToolBar must run once after construction, since it creates the items and attaches the
 * listeners.
 */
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
import app.utils.ToolId;
import t3.utils.gui.icons.IconKey;
import t3.utils.feedback.FeedbackLinks;

public class GlobalToolBarController
    extends GlobalToolBar
{
    /**
     * Icons loaded once here and reused each time a supplier recreates its item during a refresh.
     */
    private final Image dataTransferImage;
    private final Image manageAccessImage;
    private final Image overflowImage;
    private final Image connectImage;
    private final Image tasksImage;

    final ToolBar toolBar;

    /**
     * Right-click menu of the toolbar, holding one check item per registered tool in registration
     * order.
     */
    private final Menu contextMenu;

    /**
     * Source of the enabled tool ids at startup and sink of the new set whenever a check item in
     * the context menu is toggled.
     */
    private final ToolbarSettings featureStore;
    /**
     * Set true by the shell's Show event; until then updateOverflowState does nothing, so no tool
     * is moved to the overflow menu before the shell is shown.
     */
    private       boolean         shellResized;

    /**
     * One ToolbarEntry per addFeature call, in registration order; this order drives the rebuild,
     * the width accumulation for overflow and the order of the overflow menu.
     */
    private final ArrayList   features;
    /**
     * Counts resize events so that only the timer scheduled by the latest resize performs a
     * refresh.
     */
    private       int         refreshCounter;
    /**
     * True once the overflow button exists in the current layout; clearItems resets it, so at most
     * one overflow button is added per rebuild.
     */
    private       boolean     overflowMenuCreated;

    /**
     * Starts as an estimate and is replaced by the measured width of the overflow separator and
     * button; being static, its value is shared by every instance of this class.
     */
    private static int        overflowButtonWidth = 32;

    /**
     * Only loads icons and creates the context menu; no toolbar items exist until buildToolBar is
     * called.
     */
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
     * Returns a new set with the ids of the same fourteen tools that buildToolBar registers, so
     * callers may change it freely.
     */
    public static Set getFeatureIds()
    {
        Set set = new HashSet();
        set.add(ToolId.CONNECT.getId());
        set.add(ToolId.VIEWER.getId());
        set.add(ToolId.INTELLISHELL.getId());
        set.add(ToolId.SQL.getId());
        set.add(ToolId.AGGREGATE.getId());
        set.add(ToolId.QUERY_PROFILER.getId());
        set.add(ToolId.COMPARE.getId());
        set.add(ToolId.SCHEMA.getId());
        set.add(ToolId.RESCHEMA.getId());
        set.add(ToolId.TASKS.getId());
        set.add(ToolId.DATAMASKING.getId());
        set.add(ToolId.DATATRANSFER.getId());
        set.add(ToolId.MANAGEACCESS.getId());
        set.add(ToolId.FEEDBACK.getId());
        return set;
    }

    /**
     * Adds a leading separator, then registers the tools in display order; the boolean argument
     * asks for a separator after the tool's button, which splits the buttons into groups.
     * Listeners are attached last, so a resize refresh only runs once every entry exists.
     */
    public void buildToolBar()
    {
        createSeparator(toolBar);

        addFeature(ToolId.CONNECT,        () -> addConnectItem(toolBar, connectImage), true);

        addFeature(ToolId.VIEWER,
                   () -> addActionItem(toolBar,
                                        new ToolbarItem(ToolId.VIEWER,
                                                        Feature.COLLECTION_TAB,
                                                        IconKey.Collection,
                                                        () -> appWindow.openCollectionViewer("globalToolbar"))), true);
        
        addFeature(ToolId.INTELLISHELL,
                   () -> addActionItem(toolBar,
                                        new ToolbarItem(ToolId.INTELLISHELL,
                                                        Feature.INTELLISHELL,
                                                        IconKey.IntelliShell,
                                                        () -> appWindow.openIntelliShell("globalToolbar"))), false);

        addFeature(ToolId.SQL,
                    () -> addActionItem(toolBar,
                                        new ToolbarItem(ToolId.SQL,
                                                        Feature.SQL_QUERY,
                                                        IconKey.SQL,
                                                        () -> appWindow.openSqlQuery("globalToolbar"))), true);

        addFeature(ToolId.AGGREGATE,
                    () -> addActionItem(toolBar,
                                        new ToolbarItem(ToolId.AGGREGATE,
                                                        Feature.AGGREGATION_EDITOR,
                                                        IconKey.Aggregation,
                                                        () -> appWindow.openAggregationEditor("globalToolbar"))), false);

        addFeature(ToolId.QUERY_PROFILER,
                    () -> addActionItem(toolBar,
                                        new ToolbarItem(ToolId.QUERY_PROFILER,
                                                        Feature.QUERY_PROFILER,
                                                        IconKey.QueryProfiler,
                                                        () -> appWindow.openQueryProfiler())), true);

        addFeature(ToolId.COMPARE,
                    () -> addActionItem(toolBar,
                                        new ToolbarItem(ToolId.COMPARE,
                                                        Feature.COMPARE_AND_SYNC,
                                                        IconKey.DCS,
                                                        () -> appWindow.getToolLauncher().openCompareAndSync())), false);

        addFeature(ToolId.SCHEMA,
                    () -> addActionItem(toolBar,
                                        new ToolbarItem(ToolId.SCHEMA,
                                                        Feature.SCHEMA_EXPLORER,
                                                        IconKey.SchemaExplorer,
                                                        () -> appWindow.getToolLauncher().openSchemaExplorer())), true);

        addFeature(ToolId.RESCHEMA,
                    () -> addActionItem(toolBar,
                                        new ToolbarItem(ToolId.RESCHEMA,
                                                        Feature.RESCHEMA,
                                                        IconKey.Reschema,
                                                        () -> appWindow.openTask(TaskType.RESCHEMA))), false);

        addFeature(ToolId.TASKS,           this::createTasksItem, true);
        addFeature(ToolId.DATAMASKING,
                    () -> addActionItem(toolBar,
                                        new ToolbarItem(ToolId.DATAMASKING,
                                                        Feature.DATA_MASKING,
                                                        IconKey.DataMasking,
                                                        () -> appWindow.openTask(TaskType.DATA_MASKING))), false);

        addFeature(ToolId.DATATRANSFER,    this::createDataTransferItem, false);
        addFeature(ToolId.MANAGEACCESS,    this::createManageAccessItem, false);
        // The feedback tool has no feature key; its action opens the feedback URL with the
        // system's default program through Program.launch.
        addFeature(ToolId.FEEDBACK,
                    () -> addActionItem(toolBar,
                                        new ToolbarItem(ToolId.FEEDBACK,
                                                        null,
                                                        IconKey.GlobalToolBarFeedbackMinimized,
                                                        () -> Program.launch(FeedbackLinks.getInstance().getFeedbackUrl()))), false);

        attachListeners();
    }

    /**
     * Installs the context menu, marks the shell as shown on its first Show event, and debounces
     * toolbar resizes into refreshToolBar.
     */
    private void attachListeners()
    {
        toolBar.setMenu(contextMenu);
        toolBar.getShell().addListener(SWT.Show,
                                        (Event evt) -> shellResized = true);
        toolBar.addListener(SWT.Resize,
                             (Event evt) ->
                            {
                                // Resetting past 1000 keeps the counter bounded; only equality
                                // with the captured count matters.
                                if (refreshCounter > 1000)
                                {
                                    refreshCounter = 0;
                                }

                                // only the last resize within the delay triggers a refresh
                                final int callCount = ++refreshCounter;
                                // Example: three resizes within 90 ms capture counts 1, 2 and 3;
                                // the first two timers find refreshCounter at 3 and return, and
                                // only the third refreshes.
                                toolBar.getDisplay().timerExec(90, () -> {
                                    if (callCount != refreshCounter)
                                    {
                                        return;
                                    }
                                    // The toolbar can be disposed while a timer is pending, and
                                    // refreshing it then would touch disposed widgets.
                                    if (toolBar.isDisposed())
                                    {
                                        return;
                                    }
                                    refreshToolBar();
                                });
                            });
    }

    /**
     * Without remote tools the Tasks button opens local tasks directly; with them it becomes a
     * drop-down whose selection is handled by LocalTasksMenuAdapter. Like every supplier, it
     * returns the created item so its width can be measured.
     */
    private ToolItem createTasksItem()
    {
        if (!ServerMenus.canUseRemoteTools())
        {
            return addActionItem(toolBar,
                                 new ToolbarItem(ToolId.TASKS,
                                                 Feature.TASKS,
                                                 IconKey.Tasks,
                                                 () -> appWindow.openTasks()));
        }

        ToolItem toolItem = addItem(toolBar, SWT.DROP_DOWN, ToolId.TASKS.getName(), false);
        toolItem.setImage(tasksImage);
        toolItem.addSelectionListener(new LocalTasksMenuAdapter(this, toolItem));
        return toolItem;
    }

    /**
     * Creates the Data Transfer drop-down button; its menu is handled by ImportExportMenuListener.
     */
    private ToolItem createDataTransferItem()
    {
        ToolItem toolItem = addItem(toolBar, SWT.DROP_DOWN, ToolId.DATATRANSFER.getName(), false);
        toolItem.setImage(dataTransferImage);
        toolItem.addSelectionListener(new ImportExportMenuListener(this, toolItem));
        return toolItem;
    }

    /**
     * Creates the Manage Access drop-down button; its menu is handled by UsersRolesMenuListener.
     */
    private ToolItem createManageAccessItem()
    {
        ToolItem toolItem = addItem(toolBar, SWT.DROP_DOWN, ToolId.MANAGEACCESS.getName(), false);
        toolItem.setImage(manageAccessImage);
        toolItem.addSelectionListener(new UsersRolesMenuListener(this, toolItem));
        return toolItem;
    }

    /**
     * A tool is enabled when its id is in the stored enabled set. Its items are created right away
     * only if it is enabled, but the entry and its context-menu check item are always added, so a
     * disabled tool can be turned on later.
     */
    private void addFeature( ToolId feature, Supplier supplier, boolean isSeparatorRequired )
    {
        boolean     isEnabled    = featureStore.getEnabledToolItems().contains(feature.getId());
        ToolbarEntry   toolbarItem  = new ToolbarEntry(feature.getId(), supplier, isSeparatorRequired, isEnabled);

        if (isEnabled)
        {
            toolbarItem.primaryItem   = (ToolItem)supplier.get();
            toolbarItem.secondaryItem = isSeparatorRequired ? createSeparator(toolBar) : null;
            // order stores the pixel width the entry needs, the button plus its separator; for
            // example a 24-pixel button with an 8-pixel separator gives 32, which
            // updateOverflowState sums to decide what overflows.
            toolbarItem.order         = itemWidth(toolbarItem.primaryItem) + itemWidth(toolbarItem.secondaryItem);
        }

        features.add(toolbarItem);

        MenuItem menuItem = new MenuItem(contextMenu, SWT.CHECK);
        menuItem.setText(feature.getName());
        menuItem.setSelection(isEnabled);

        // Toggling a check item marks the entry, rebuilds the toolbar, then saves the ids of all
        // entries that are now selected, so the stored set always matches the whole context menu.
        menuItem.addListener(SWT.Selection,
                          (evt) ->
                          {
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
     * Redraw is turned off while items are disposed and recreated, and the finally block turns it
     * back on even if the rebuild throws.
     */
    private void refreshToolBar()
    {
        toolBar.getParent().setRedraw(false);
        try
        {
            // Must run before clearItems, because it reads overflowMenuCreated from the previous
            // layout, which clearItems resets to false.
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
     * Unselected entries drop their item references, since clearItems has already disposed those
     * items. Hidden entries only ensure the overflow button exists, and visible ones are recreated
     * from their suppliers.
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
            // A width is measured only once, so an entry that was disabled at startup gets its
            // width the first time it is shown.
            if (toolbarItem.order == 0)
            {
                toolbarItem.order = itemWidth(toolbarItem.primaryItem) +
                                    itemWidth(toolbarItem.secondaryItem);
            }
        }
    }

    /**
     * Disposes every tool item and removes its bookkeeping from the inherited itemActions and
     * actionItems maps, so those maps keep no disposed items. It then disposes any child controls
     * and allows a new overflow button.
     */
    private void clearItems()
    {
        for(ToolItem toolItem : toolBar.getItems())
        {
            if (toolItem.isDisposed() == false)
            {
                toolItem.dispose();
                ToolbarItem toolbarItem = itemActions.remove( toolItem );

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

    /**
     * Adds a push item to the given menu that runs the action when it is selected.
     */
    final void addMenuItem( Menu menu, String name, Runnable action )
    {
        MenuItem menuItem = new MenuItem(menu, SWT.PUSH);
        menuItem.setText(name);
        menuItem.addListener(SWT.Selection, (evt) -> action.run());
    }

    /**
     * Adds a "Remote Tasks" cascade only when remote tools are usable; the callback launches each
     * given server url with the tasks path appended.
     */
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
     * Adds a separator and the overflow push button once per rebuild, and records their combined
     * width so the next updateOverflowState reserves room for them.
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
                                    // Uses the button's x and its height as the y offset,
                                    // converted to display coordinates, so the menu opens at the
                                    // button's bottom edge when the button sits at the top of the
                                    // toolbar.
                                    overflowMenu.setLocation(toolBar.toDisplay(upperLeft.x, upperLeft.height));
                                    overflowMenu.setVisible(true);
                                });

        // The menu is filled once, when the button is created, from the entries flagged hidden at
        // that moment.
        fillOverflowMenu(overflowMenu);
        overflowMenuCreated = true;
    }

    /**
     * Maps each hidden entry's id to menu items that run the same actions as its toolbar button.
     * Drop-down tools expand into one item per action: two for Manage Access and four for Data
     * Transfer. An id with no branch adds nothing.
     */
    private void fillOverflowMenu( Menu menu )
    {
        for(ToolbarEntry toolbarItem : (ArrayList<ToolbarEntry>)features)
        {
            if (toolbarItem.hidden == false) continue;

            if      (ToolId.MANAGEACCESS  .getId().equals(toolbarItem.id))
            {
                addMenuItem(menu, "Manage Access - Users", () -> appWindow.openUserManagement());
                addMenuItem(menu, "Manage Access - Roles", () -> appWindow.openRoleManagement());
            }
            else if (ToolId.DATATRANSFER   .getId().equals(toolbarItem.id))
            {
                addMenuItem(menu, "Data Transfer - Export",     () -> appWindow.openExport());
                addMenuItem(menu, "Data Transfer - Import",     () -> appWindow.openImport());
                addMenuItem(menu, "Data Transfer - SQL > MongoDB Migration", () -> appWindow.openTask(TaskType.MIGRATION_FROM_SQL));
                addMenuItem(menu, "Data Transfer - MongoDB > SQL Migration", () -> appWindow.openTask(TaskType.MIGRATION_TO_SQL));
            }
            else if (ToolId.DATAMASKING    .getId().equals(toolbarItem.id))
            {
                addMenuItem(menu, ToolId.DATAMASKING.getName(),  () -> appWindow.openTask(TaskType.DATA_MASKING));
            }
            else if (ToolId.TASKS          .getId().equals(toolbarItem.id))
            {
                addMenuItem(menu, ToolId.TASKS      .getName(),  () -> appWindow.openTasks());
            }
            else if (ToolId.RESCHEMA       .getId().equals(toolbarItem.id))
            {
                addMenuItem(menu, ToolId.RESCHEMA   .getName(),  () -> appWindow.openTask(TaskType.RESCHEMA));
            }
            else if (ToolId.SCHEMA         .getId().equals(toolbarItem.id))
            {
                addMenuItem(menu, ToolId.SCHEMA     .getName(),  () -> appWindow.getToolLauncher().openSchemaExplorer());
            }
            else if (ToolId.COMPARE        .getId().equals(toolbarItem.id))
            {
                addMenuItem(menu, ToolId.COMPARE    .getName(),  () -> appWindow.getToolLauncher().openCompareAndSync());
            }
            else if (ToolId.QUERY_PROFILER .getId().equals(toolbarItem.id))
            {
                addMenuItem(menu, ToolId.QUERY_PROFILER.getName(),
                                                               () -> appWindow.openQueryProfiler());
            }
            else if (ToolId.AGGREGATE      .getId().equals(toolbarItem.id))
            {
                addMenuItem(menu, ToolId.AGGREGATE  .getName(),  () -> appWindow.openAggregationEditor("globalToolbar"));
            }
            else if (ToolId.SQL            .getId().equals(toolbarItem.id))
            {
                addMenuItem(menu, ToolId.SQL        .getName(),  () -> appWindow.openSqlQuery("globalToolbar"));
            }
            else if (ToolId.INTELLISHELL   .getId().equals(toolbarItem.id))
            {
                addMenuItem(menu, ToolId.INTELLISHELL.getName(), () -> appWindow.openIntelliShell("globalToolbar"));
            }
            else if (ToolId.VIEWER         .getId().equals(toolbarItem.id))
            {
                addMenuItem(menu, ToolId.VIEWER     .getName(),  () -> appWindow.openCollectionViewer("globalToolbar"));
            }
            else if (ToolId.CONNECT        .getId().equals(toolbarItem.id))
            {
                addMenuItem(menu, ToolId.CONNECT    .getName(),  () -> appWindow.getMongoApp().setActive(true));
            }
            else if (ToolId.FEEDBACK       .getId().equals(toolbarItem.id))
            {
                addMenuItem(menu, ToolId.FEEDBACK   .getName(),  () -> { Program.launch(FeedbackLinks.getInstance().getFeedbackUrl()); });
            }
        }
    }

    /**
     * Returns 0 for a null item, such as a missing separator, or for a disposed item; otherwise it
     * returns the width of the item's bounds.
     */
    private int itemWidth( ToolItem toolItem )
    {
        if (   (toolItem         == null)
            || (toolItem.isDisposed() == true) ) return 0;

        Rectangle bound = toolItem.getBounds();
        return bound != null ? bound.width : 0;
    }

    /**
     * Does nothing before the shell is shown or after the toolbar is disposed. A client width of
     * zero or less leaves the hidden flags unchanged. When an overflow button exists, its width is
     * reserved first.
     */
    private void updateOverflowState()
    {
        if (      (toolBar.isDisposed() == true)
            || (shellResized        == false) ) return;

        int freeSpace    = toolBar.getClientArea().width;
        if (freeSpace <= 0) return;

        // Example: a client width of 300 with an overflow button 32 pixels wide leaves 268;
        // entries with orders 100, 100 and 80 sum to 100, 200 and 280, so only the third is
        // hidden.
        freeSpace       -= overflowMenuCreated ? overflowButtonWidth : 0;

        // items whose cumulative width no longer fits go to the overflow menu
        int requiredSpace = 0;
        for(Iterator iter = features.iterator(); iter.hasNext(); )
        {
            ToolbarEntry toolbarItem = (ToolbarEntry)iter.next();
            if (toolbarItem.selected == false) continue;

            requiredSpace += toolbarItem.order;
            // The running sum never shrinks, so once an entry is hidden every later selected entry
            // is hidden too. An entry that would exactly fill the remaining space is also hidden,
            // because the test is <=.
            toolbarItem.hidden = freeSpace <= requiredSpace;
        }
    }
}
