/*
 * Keeps per-shell menu-bar state for the app window and uses it to enable menu and toolbar items.
 * register maps each shell to its ShellMenuBar, and the other methods look the bar up with
 * findState, which treats a null or disposed shell as absent. buildActionMap pairs tab classes
 * with Runnables that apply settings to a given shell. refreshShell, reached through activate and
 * the default-applying methods, turns tab navigation and split items on or off, and a separate set
 * remembers which shells have been activated.
 */
package app.eldanex.gui;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.eclipse.swt.widgets.Shell;

import t3.eldanex.gui.querymanager.QueryManager;
import eldanex.gui.datamasking.datamaskinggui.datamaskingtab.DataMaskingTab;
import t3.eldanex.gui.welcome.WelcomeTab;
import t3.eldanex.gui.tabs.AbstractDocumentTab;
import t3.eldanex.gui.storedfunctions.FunctionManagerPanel;
import t3.schema.explorer.SchemaExplorer;
import t3.history.gui.HistoryTab;
import t3.eldanex.gui.index.IndexManagerTab;
import t3.eldanex.gui.mapreduce.MapReduceTab;
import t3.eldanex.gui.roles.UsersTab;
import t3.eldanex.gui.roles.RolesTab;
import t3.eldanex.gui.storedfunctions.FunctionEditorTab;
import t3.eldanex.gui.model2.ToolbarPanel;
import t3.eldanex.gui.gridfs.GridFsTab;
import t3.eldanex.gui.sql.SqlTab;
import t3.tasks.ui.TasksTab;
import t3.utils.export.wizard.ExportPanel;
import t3.utils.export.wizard.ImportPanel;
import app.utils.PermissionChecker;
import t3.utils.gui.connection.AboutDialog;
import t3.eldanex.gui.profiler.QueryProfiler;
import t3.eldanex.gui.tabs.ServerStatusPanel;
import t3.utils.swt.SwtUtils;

final class ShellStateRegistry {

    private final AppWindow appWindow;
    /**
     * Raw map from Shell to ShellMenuBar; register is the only method that writes to it, and
     * findState casts values on the way out.
     */
    private final HashMap shellStates;
    /**
     * Shells passed to activate; no method of this class removes them.
     */
    private final Set<Shell> activatedShells = new HashSet<>();

    ShellStateRegistry(AppWindow appWindow) {
        this.shellStates = new HashMap();
        this.appWindow = appWindow;
    }

    /**
     * Null or disposed shells and a null bar are ignored, and registering a shell again replaces
     * its earlier bar.
     */
    void register(Shell shell, ShellMenuBar menuBar) {
        if (SwtUtils.isNullOrDisposed(shell) || menuBar == null) {
            return;
        }
        this.shellStates.put(shell, menuBar);
    }

    ShellMenuBar findState(Shell shell) {
        if (SwtUtils.isNullOrDisposed(shell)) {
            return null;
        }
        return (ShellMenuBar) this.shellStates.get(shell);
    }

    /**
     * Returns a snapshot list, so later registrations do not change what a caller is iterating.
     */
    Collection<ShellMenuBar> getAllStates() {
        return new ArrayList<ShellMenuBar>(this.shellStates.values());
    }

    /**
     * Works on the shell AppWindow reports as current, not on a passed shell; if that shell has no
     * registered bar, nothing changes.
     */
    void applyToActiveShell(boolean enable, boolean queryEnabled) {
        ShellMenuBar menuBar = this.findState(AppWindow.getShell());
        if (menuBar != null) {
            menuBar.setLoadQueryLabels(enable, queryEnabled);
            menuBar.setLoadFileEnabled(enable);
        }
    }

    /**
     * Builds a new map on each call, from tab class to a Runnable bound to targetShell, so each
     * map captures its own shell. Keys are exact class objects. UsersTab and RolesTab share
     * applyCloseSettings, and the welcome, QueryManager and QueryProfiler entries use this class's
     * own methods instead of WindowOpener.
     */
    Map buildActionMap(Shell targetShell) {
        Map handlers = new HashMap();
        handlers.put(ViewTab.class, (Runnable) () -> {
            WindowOpener.applyReadSettings(this.appWindow, targetShell);
        });

        handlers.put(CollectionTab.class, (Runnable) () -> {
            WindowOpener.applyFullSettings(this.appWindow, targetShell);
        });

        handlers.put(IndexManagerTab.class, (Runnable) () -> {
            WindowOpener.applyNavSettings(this.appWindow, targetShell);
        });

        handlers.put(HistoryTab.class, (Runnable) () -> {
            WindowOpener.applySearchSettings(this.appWindow, targetShell);
        });

        handlers.put(AbstractDocumentTab.class, (Runnable) () -> {
            WindowOpener.applyViewSettings(this.appWindow, targetShell);
        });

        handlers.put(MapReduceTab.class, (Runnable) () -> {
            WindowOpener.applyPrintSettings(this.appWindow, targetShell);
        });

        handlers.put(GridFsTab.class, (Runnable) () -> {
            WindowOpener.applyOpenSettings(this.appWindow, targetShell);
        });

        handlers.put(SchemaExplorer.class, (Runnable) () -> {
            WindowOpener.applyMarkSettings(this.appWindow, targetShell);
        });

        handlers.put(UsersTab.class, (Runnable) () -> {
            WindowOpener.applyCloseSettings(this.appWindow, targetShell);
        });

        handlers.put(RolesTab.class, (Runnable) () -> {
            WindowOpener.applyCloseSettings(this.appWindow, targetShell);
        });

        handlers.put(FunctionManagerPanel.class, (Runnable) () -> {
            WindowOpener.applySaveSettings(this.appWindow, targetShell);
        });

        handlers.put(ExportPanel.class, (Runnable) () -> {
            WindowOpener.applyPageSettings(this.appWindow, targetShell);
        });

        handlers.put(ImportPanel.class, (Runnable) () -> {
            WindowOpener.applyHelpSettings(this.appWindow, targetShell);
        });

        handlers.put(SqlTab.class, (Runnable) () -> {
            WindowOpener.applyUndoSettings(this.appWindow, targetShell);
        });

        handlers.put(WelcomeTab.class, (Runnable) () -> {
            this.refreshShellWithDefaults(targetShell);
        });

        handlers.put(FunctionEditorTab.class, (Runnable) () -> {
            WindowOpener.applyFlagSettingsFor(this.appWindow, targetShell);
        });

        handlers.put(TasksTab.class, (Runnable) () -> {
            WindowOpener.applyEditSettings(this.appWindow, targetShell);
        });

        handlers.put(ToolbarPanel.class, (Runnable) () -> {
            WindowOpener.applyAboutSettings(this.appWindow, targetShell);
        });

        handlers.put(DataMaskingTab.class, (Runnable) () -> {
            WindowOpener.applyEmptySettings(this.appWindow, targetShell);
        });

        handlers.put(ServerStatusPanel.class, (Runnable) () -> {
            WindowOpener.applyRedoSettings(this.appWindow, targetShell);
        });

        handlers.put(QueryManager.class, (Runnable) () -> {
            this.applyDefaultsToShell(targetShell);
        });

        handlers.put(QueryProfiler.class, (Runnable) () -> {
            this.applyDefaultsToShellAlt(targetShell);
        });

        return handlers;
    }

    /** True until the shell has been activated once (see {@link #activate(Shell, boolean)}). */
    boolean isFirstActivation(Shell shell) {
        return !this.activatedShells.contains(shell);
    }

    /** The shell came to the front: its tab navigation is set up and it counts as activated. */
    void activate(Shell shell, boolean hasFocus) {
        this.activatedShells.add(shell);
        this.refreshShell(shell, hasFocus);
    }

    /**
     * Navigation follows focus, while the split items also need more than one tab. Focus with one
     * tab enables navigation but not splitting, and no focus disables both. A shell without a
     * registered bar is skipped.
     */
    void refreshShell(Shell shell, boolean hasFocus) {
        ShellMenuBar menuBar = this.findState(shell);
        if (menuBar == null) {
            return;
        }
        boolean enableSplit = hasFocus && this.appWindow.hasMultipleTabs();
        menuBar.getToolbarState().setTabNavigationEnabled(hasFocus, enableSplit);
    }

    /**
     * The dialog text comes from the about provider each time the dialog opens.
     */
    void openAboutDialog(Shell shell) {
        AboutDialog aboutDialog = new AboutDialog(shell,
                PermissionChecker.getAboutProvider().describe());
        aboutDialog.open();
    }

    /**
     * Identity comparison with the shell AppWindow reports as current.
     */
    boolean isActiveShell(Shell shell) {
        return shell == AppWindow.getShell();
    }

    /**
     * Used for the welcome tab: refreshes as if the shell were focused, without touching the menu
     * state.
     */
    private void refreshShellWithDefaults(Shell shell) {
        this.refreshShell(shell, true);
    }

    /**
     * Refreshes as if the shell were focused, then resets the menu bar with a newly constructed
     * ToggleOptions. The bar is looked up again after refreshShell, and the method stops if none
     * is registered.
     */
    void applyDefaultsToShell(Shell shell) {
        this.refreshShell(shell, true);
        ShellMenuBar menuBar = this.findState(shell);
        if (menuBar == null) {
            return;
        }
        ToggleOptions opts = new ToggleOptions();
        menuBar.updateMenuState(opts);
    }

    /**
     * Same steps as applyDefaultsToShell; reached from the QueryProfiler entry in buildActionMap.
     */
    private void applyDefaultsToShellAlt(Shell shell) {
        this.refreshShell(shell, true);
        ShellMenuBar menuBar = this.findState(shell);
        if (menuBar == null) {
            return;
        }
        ToggleOptions opts = new ToggleOptions();
        menuBar.updateMenuState(opts);
    }
}
