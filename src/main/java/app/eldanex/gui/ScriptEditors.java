package app.eldanex.gui;

import org.pmw.tinylog.Logger;

import app.utils.Feature;
import app.utils.PermissionChecker;
import t3.eldanex.gui.querybuilder.ActivatableWidget;
import t3.tasks.ui.TaskType;
import t3.utils.swt.tabs.DTabFolder;
import t3.utils.swt.tabs.TabItem;

/**
 * Internal AppWindow helper that opens the script tabs: IntelliShell tabs, the SQL tab of the tree
 * selection and the IntelliShell script task.
 */
final class ScriptEditors {

    private ScriptEditors() {
    }

    /** A new IntelliShell script task in the folder. */
    static void openEditor(AppWindow appWindow, DTabFolder folder) {
        appWindow.runOperationOn(TaskType.INTELLISHELL_SCRIPT, folder);
    }

    /** A SQL tab on the item selected in the connection tree, holding the query. */
    static void openSqlEditor(AppWindow appWindow, DTabFolder folder, String sql) {
        appWindow.getTreeView().getFilterHandler().openSqlTab(folder, sql);
    }

    static boolean openTextTab(AppWindow appWindow, DTabFolder folder, ActionCallbacks request, String script) {
        return openIntelliShell(folder, request, script);
    }

    /**
     * Opens an IntelliShell tab in the folder as the request says; the script starts with the
     * given text, else with the request's command. Returns whether the tab opened; the request's
     * callbacks hear of the tab or of the failure.
     */
    static boolean openIntelliShell(DTabFolder folder, ActionCallbacks request, String script) {
        // A denied feature returns false without calling the request back.
        if (!PermissionChecker.checkFeatureAccess(AppWindow.getShell(), Feature.INTELLISHELL)) return false;
        if (request.getConnection() == null) {
            request.failed(new IllegalStateException("Please select a server, database, collection, or view in the connection tree."));
            return false;
        }
        // With a container, the shell is attached there and no tab is created; script and command
        // are not applied on this path.
        if (request.getContainer() != null) {
            try {
                request.attached(ActivatableWidget.attach(request.getContainer(), request.getConnection(),
                        request.getDatabase(), request.getCollection()));
                return true;
            } catch (RuntimeException e) {
                Logger.error(e, "IntelliShell could not be opened");
                request.failed(e);
                return false;
            }
        }
        // Created before the shell, so a failure below disposes it and leaves no empty tab.
        TabItem tab = folder.getManager().createTab(folder);
        try {
            ActivatableWidget shell = ActivatableWidget.create(folder, tab, request.getConnection(), request.getDatabase(),
                    request.getCollection());
            // An empty script counts as none and the request's command is used; if both are
            // missing no script is set.
            String text = script != null && !script.isEmpty() ? script : request.getCommand();
            if (text != null) shell.getEditors().get(0).setScript(text);
            if (request.getServer() != null) tab.setToolTipText("Replica set member " + request.getServer().getDisplayName());
            if (request.getColor() != null) tab.setTooltipColor(request.getColor());
            // Shown only once the tooltip is set, then the request hears of the tab.
            folder.getManager().showTab(tab);
            request.shown(tab);
            return true;
        } catch (RuntimeException e) {
            Logger.error(e, "IntelliShell could not be opened");
            tab.dispose();
            request.failed(e);
            return false;
        }
    }
}
