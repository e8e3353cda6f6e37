/*
 * Builds the main window's contents in a fixed order: the shell's one-column grid layout and root
 * menu bar, display-wide key filters, quick-connect shortcut actions, the index panel and the
 * connections splitter with its tab folder, then sash weights, their persistence and a deferred
 * sash hookup. Shell menus are stored in the window's panel manager keyed by shell. One
 * ActiveShellTracker is attached to the main shell and to each tab folder shell, so the key
 * filters can find the menu of whichever shell is active. The onShellActivate consumer is used
 * when the tab folder is created and again when TabBinder binds it after setup.
 */
package app.eldanex.gui;

import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Sash;
import org.eclipse.swt.widgets.Shell;
import org.pmw.tinylog.Logger;

import t3.eldanex.gui.resources.ConnectionsView;
import t3.eldanex.gui.index.IndexPanel;
import t3.eldanex.gui.tabs.StartTabActivator;
import t3.mcp.tabs.TabRegistry;
import app.utils.PermissionChecker;
import app.utils.connman.MongoConnectionManager;
import app.utils.connman.ConnectionMode;
import app.utils.connman.ConnectionSettings;
import t3.utils.actions.MenuAction;
import t3.utils.menu.MenuRegistry;
import t3.utils.shortcuts.ShortcutTable;
import t3.utils.settings.AiSettingsChecker;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.GridLayoutBuilder;
import t3.utils.swt.DetailsSash;
import t3.utils.swt.SwtUtils;
import t3.utils.swt.tabs.DTabFolder;
import t3.utils.swt.tabs.TabBinder;
import t3.utils.swt.tabs.TabFolderFactory;

public class AppWindowInitializer {

    /**
     * Order matters here: the root menu bar must exist before createConnectionTabs hands it the
     * tab folder, and configureSash and the deferred sash code rely on the splitter and mainLayout
     * created in createConnectionTabs.
     */
    public static void setUp(AppWindow appWindow) {
        // configure layout.
        AppWindow.getShell().setLayout(GridLayoutBuilder.create()
                                                        .numColumns(1)
                                                        .equalWidth(false)
                                                        .margins(0, 0)
                                                        .spacing(0, 0)
                                                        .extendedMargins(0, 0, 0, 0)
                                                        .build());

        // setup menu bar for the shell.
        appWindow.rootPanel = new ShellMenuBar(appWindow, null, true);
        appWindow.rootPanel.createMenuBar(AppWindow.getShell());
        // Registering the root menu under the main shell lets the key filter's supplier resolve it
        // while the main shell is active.
        appWindow.getPanelManager().register(AppWindow.getShell(), appWindow.rootPanel);

        // track the active shell for the key filters.
        ActiveShellTracker shellTracker = new ActiveShellTracker();
        // This same tracker instance is later added to tab folder shells by the onShellActivate
        // consumer, so the key filters read one shared notion of the active shell.
        AppWindow.getShell().addShellListener(shellTracker);

        // set up hotkeys for main app window.
        installShellMenuFilters(appWindow, shellTracker);
        initConnectionShortcuts(appWindow);

        // set up listeners for connections tabs.
        Consumer onShellActivate = createConnectionTabs(appWindow, shellTracker);

        // set up sash controller and weights
        configureSash(appWindow);
        scheduleSashSetup(appWindow);

        // final window setup
        finishSetup(appWindow, onShellActivate);
    }

    private static void installShellMenuFilters(AppWindow appWindow, ActiveShellTracker shellTracker) {
        // Resolved again on every key event, so the menu follows shell activation; a null result
        // is only logged, and shortcutFilter then falls back to the global table.
        Supplier<ShellMenuBar> nnSupplier = () -> {
            Shell appShell = shellTracker.getActiveShell();
            ShellMenuBar rootMenu = appWindow.getPanel(appShell);
            if (rootMenu == null) {
                Logger.debug("no shell menu found for shell: " + appShell);
            }
            return rootMenu;
        };
        // Display filters see key events from all shells before any widget does: KeyDown is
        // matched against primary shortcuts and Traverse against secondary ones.
        AppWindow.getShell().getDisplay().addFilter(SWT.KeyDown, shortcutFilter(nnSupplier, ShortcutTable::matchPrimary));
        AppWindow.getShell().getDisplay().addFilter(SWT.Traverse, shortcutFilter(nnSupplier, ShortcutTable::matchSecondary));
    }

    /**
     * Display filter that matches the event against the active shell's shortcut table first, then the
     * global one, and cancels the event on a match.
     */
    static Listener shortcutFilter(Supplier<ShellMenuBar> nnSupplier, RowMatcher match) {
        return event2 -> {
            // An event that an earlier filter or listener has already cancelled is left alone, so
            // the same key is not handled twice.
            if (!event2.doit) {
                return;
            }
            ShellMenuBar nn = nnSupplier.get();
            // The active shell's table wins; the global MenuRegistry table is tried only when
            // there is no shell menu or the shell's table has no match.
            if (nn != null && match.matches(nn.getShortcutTable(), event2.keyCode, event2.stateMask)) {
                event2.doit = false;
            } else if (match.matches(MenuRegistry.INSTANCE.getShortcutTable(), event2.keyCode, event2.stateMask)) {
                event2.doit = false;
            }
        };
    }

    private static void initConnectionShortcuts(AppWindow appWindow) {
        GlobalToolBar.init(appWindow);
        // Each connection action is enabled only while it can connect, and connects every matching
        // connection quickly when invoked. The actions are the quick-connect shortcuts that saved
        // connections have.
        List<MenuAction> quickConnectActions = MongoConnectionManager.getInstance().getConnections().stream()
                .map(ConnectionSettings::getQuickConnectShortcut)
                .filter(Objects::nonNull)
                .distinct()
                .toList();
        // distinct() means an action shared by several saved connections is registered once; on
        // invoke, findConnections may return several connections and each one is connected in
        // QUICK_CONNECT mode.
        for (MenuAction conn : quickConnectActions) {
            MenuRegistry.INSTANCE.getShortcutTable().forAction(conn)
                    .enabledWhen(() -> appWindow.getMongoApp().canConnect(conn))
                    .onInvoke(() -> appWindow.getMongoApp().findConnections(conn)
                                       .forEach(tu -> appWindow.getMongoApp().connect(tu, true, ConnectionMode.QUICK_CONNECT)));
        }
    }

    private static Consumer<DTabFolder> createConnectionTabs(AppWindow appWindow, ActiveShellTracker shellTracker) {
        // Created on the shell before the splitter, so it sits above the splitter in the
        // one-column grid, since SWT lays children out in creation order.
        appWindow.indexPanel = new IndexPanel(AppWindow.getShell(), SWT.NONE);

        // configure splitter and the connections view.
        appWindow.splitter = new DetailsSash(AppWindow.getShell(), SWT.NONE);
        appWindow.mainLayout = new ConnectionsView(appWindow.splitter, appWindow);
        appWindow.mainLayout.addListener(SWT.Resize, event -> appWindow.updateLayout());
        // A starting value only; configureSash overwrites it with the splitter's actual weights.
        appWindow.expandedWeights = new int[] {
                2, 5
        };

        // Run for each tab folder shell: it builds a ShellMenuBar bound to that folder's
        // controller, registers it under the folder's shell, and adds the shared tracker so the
        // key filters can route to it.
        Consumer<DTabFolder> onShellActivate = ikg -> {
            ShellMenuBar appMenu = new ShellMenuBar(appWindow, ikg.getController());
            appMenu.create();
            appWindow.getPanelManager().register(ikg.getShell(), appMenu);
            ikg.getShell().addShellListener(shellTracker);
        };

        appWindow.tabFolder = TabFolderFactory.create(appWindow.splitter, onShellActivate);
        // Gives the root menu and the tab registry the main tab folder; it must happen after the
        // folder exists.
        appWindow.rootPanel.setConnection(appWindow.tabFolder);
        TabRegistry.getInstance().setSource(appWindow.tabFolder);

        return onShellActivate;
    }

    private static void configureSash(AppWindow appWindow) {
        // configure the left-hand/right-hand side panels.
        appWindow.splitter.setLayoutData(GridDataBuilder.create().align(SWT.FILL, SWT.FILL).hint(0, 0)
                                                        .span(1, 1).grab(true, true)
                                                        .build());
        // A default 25/75 split, applied before persistence is registered.
        appWindow.splitter.setWeights(new int[] {
                25, 75
        });
        // Stored on the window for later use; when fired it reapplies whatever computeWeights
        // returns at that moment.
        appWindow.minimizeListener = event -> {
            appWindow.splitter.setWeights(appWindow.computeWeights());
        };

        // set up persistence prefix for the sash settings.
        String prefix = "AppWindow.lhs_rhs_sash.";
        // Save callback keyed by the prefix plus the shell's layout key. When the connections view
        // is collapsed it saves expandedWeights rather than the collapsed split, so the expanded
        // layout is what gets stored; it does nothing once the splitter is disposed.
        SwtUtils.registerSashPersistence(AppWindow.getShell(), prefix, appWindow.splitter, event -> {
            if (appWindow.splitter.isDisposed()) {
                return;
            }
            if (appWindow.mainLayout.isCollapsed()) {
                AiSettingsChecker.getInstance().getSettings()
                                 .putValue(prefix + SwtUtils.getLayoutKey(AppWindow.getShell()), appWindow.expandedWeights);
            } else {
                AiSettingsChecker.getInstance().getSettings()
                                 .putValue(prefix + SwtUtils.getLayoutKey(AppWindow.getShell()), appWindow.splitter.getWeights());
            }
        });
        // The weights as they stand after persistence registration become the expanded baseline
        // that the save callback and updateSashWeights work from.
        appWindow.expandedWeights = appWindow.splitter.getWeights();
        appWindow.splitter.setWeights(appWindow.expandedWeights);
        // Forces mainLayout and all its descendants to lay out again with the new weights.
        appWindow.mainLayout.layout(true, true);
    }

    private static void scheduleSashSetup(AppWindow appWindow) {
        // The sash search is deferred twice, first until queued UI work has run and then by a 10
        // ms timer; the shell can be disposed in between, which is why both steps check it.
        AppWindow.getShell().getDisplay().asyncExec(() -> {
            if (AppWindow.getShell().isDisposed()) {
                return;
            }
            AppWindow.getShell().getDisplay().timerExec(10, () -> findSashes(appWindow));
        });
    }

    /**
     * Stores the splitter's Sash child together with its first Selection listener, which must
     * exist, and adds a MouseUp hook; if there were several sashes, the last one found would be
     * kept.
     */
    private static void findSashes(AppWindow appWindow) {
        // the shell may already be disposed when this timer runs.
        if (AppWindow.getShell().isDisposed()) {
            return;
        }

        Control children[];
        try {
            children = appWindow.splitter.getChildren();
        } catch (SWTException ex) {
            // A disposed splitter just ends the search; any other SWT error is rethrown.
            if (ex.code == SWT.ERROR_WIDGET_DISPOSED) {
                return;
            }
            throw ex;
        }
        for (Control child : children) {
            if (child instanceof Sash) {
                appWindow.sash = (Sash) child;
                appWindow.sashListener = child.getListeners(SWT.Selection)[0];
                child.addListener(SWT.MouseUp, event -> updateSashWeights(appWindow, child));
            }
        }
    }

    /**
     * Runs on sash mouse-up and only acts while the connections view is collapsed. It turns the
     * cursor position into new expanded weights, with a minimum pane width of LEFT_PANE_WIDTH * 5,
     * and then expands the sidebar.
     */
    private static void updateSashWeights(AppWindow appWindow, Control child) {
        // only reposition the sash if the connections view is collapsed.
        if (!appWindow.mainLayout.isCollapsed()) {
            return;
        }
        // Assumes the splitter has at least two children, the left pane first and the right pane
        // second.
        Control ourControl = appWindow.splitter.getChildren()[0];
        Control secondControl = appWindow.splitter.getChildren()[1];

        Rectangle bounds = child.getBounds();
        int leftWidth = AppWindow.LEFT_PANE_WIDTH * 5;

        // get the cursor position relative to the focus control.
        Point caretPos = Display.getCurrent().getCursorLocation();
        Control caretControl = Display.getCurrent().getFocusControl();
        int xPos = 0;
        // With no focus control there is nothing to convert against, so the cursor offset stays 0
        // and the left width is unchanged apart from clamping.
        if (caretControl != null) {
            Point converted = caretControl.toControl(caretPos);
            xPos = converted.x;
        }

        appWindow.expandedWeights = computeSashWeights(new SashBounds(ourControl.getBounds(), secondControl.getBounds(),
                bounds, xPos), leftWidth);
        appWindow.mainLayout.expandSidebar();
    }

    /**
     * The new widths are written into the rectangles taken from t, and only the two widths are
     * returned. Example: left x=0 width=200, sash width=5, right x=205 width=595 gives totalWidth
     * 205+595-0-5 = 795; with cursorX 100 and minPaneWidth 50, newWidth is 300, which lies within
     * [50, 745], so the result is {300, 495}.
     */
    static int[] computeSashWeights(SashBounds t, int minPaneWidth) {
        Rectangle leftBounds = t.getLeftBounds();
        Rectangle rightBounds = t.getRightBounds();
        Rectangle sashBounds = t.getSashBounds();
        int cursorX = t.getCursorX();

        // calculate the Total width of the two panels (exclude the
        // sash width).
        int totalWidth = rightBounds.x + rightBounds.width - leftBounds.x - sashBounds.width;

        // ensure dividing point for panels are "sane" values.
        int newWidth = leftBounds.width + cursorX;

        int recalculate;
        // If the panes can't both reach the minimum, the width is split in half with the odd pixel
        // going right, e.g. total 81 with min 50 gives {40, 41}.
        if (totalWidth < (minPaneWidth * 2)) {
            newWidth = totalWidth / 2;
            recalculate = totalWidth - newWidth;
        } else if (newWidth < minPaneWidth) {
            newWidth = minPaneWidth;
            // In this branch leftBounds.x is also subtracted from the right width, e.g. left x=10,
            // total 795, min 50 gives {50, 735}.
            recalculate = totalWidth - newWidth - leftBounds.x;
        } else if (newWidth > (totalWidth - minPaneWidth)) {
            newWidth = totalWidth - minPaneWidth;
            recalculate = minPaneWidth;
        } else {
            recalculate = totalWidth - newWidth;
        }

        // resize the panels.
        leftBounds.width = newWidth;
        // rightBounds.x is updated so the rectangles stay consistent, but the returned array
        // carries only the widths.
        rightBounds.x = leftBounds.x + newWidth + sashBounds.width;
        rightBounds.width = recalculate;

        return new int[] {
                leftBounds.width, rightBounds.width
        };
    }

    /**
     * The title is refreshed now and again whenever PermissionChecker notifies. Window images are
     * disposed with the shell, skipping null entries.
     */
    private static void finishSetup(AppWindow appWindow, Consumer onShellActivate) {
        // update window's title now that it's created
        appWindow.updateTitle();
        PermissionChecker.getInstance().addListener(appWindow::updateTitle);

        AppWindow.getShell().addDisposeListener(event -> {
            for (Image img : (List<Image>) appWindow.windowImages) {
                if (img != null) {
                    img.dispose();
                }
            }
        });

        // refreshSession and StartTabActivator are scheduled from inside this task, so they are
        // queued only after TabBinder has bound the tab folder.
        appWindow.scheduleAfterSetup(() -> {
            TabBinder.bind(appWindow.tabFolder, onShellActivate);
            appWindow.scheduleAfterSetup(appWindow::refreshSession);
            appWindow.scheduleAfterSetup(() -> StartTabActivator.initialize(appWindow.getTabFolder().getCurrentInfo()));
        });
    }
}
