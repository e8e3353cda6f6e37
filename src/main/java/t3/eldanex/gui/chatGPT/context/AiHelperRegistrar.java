package t3.eldanex.gui.chatGPT.context;

import java.util.function.Consumer;

import app.eldanex.gui.AppWindow;
import app.eldanex.gui.ActionCallbacks;
import t3.eldanex.gui.querybuilder.ActivatableWidget;
import t3.eldanex.gui.querybuilder.ScriptEditor;
import t3.mcp.tabs.TabRegistry;
import t3.utils.swt.tabs.DTabFolder;
import t3.utils.swt.tabs.TabItem;

/**
 * Registers the Global AI Helper tab with the application window under the fixed key
 * {@code GLOBAL_AI_HELPER}.
 */
class AiHelperRegistrar {

    private final AppWindow appWindow;
    private final AppDatabase database;
    private final Runnable onConfigured;

    /**
     * By default the active tab is broadcast again once the tab widget has been created.
     */
    AiHelperRegistrar(AppWindow appWindow, AppDatabase database) {
        this(appWindow, database, () -> TabRegistry.getInstance().broadcastActiveChange());
    }

    AiHelperRegistrar(AppWindow appWindow, AppDatabase database, Runnable onConfigured) {
        this.appWindow = appWindow;
        this.database = database;
        this.onConfigured = onConfigured;
    }

    void register() {
        DTabFolder conn = appWindow.getTabFolder().getActiveFolder();
        appWindow.runWith(conn, ActionCallbacks.forDatabase(this.database.connection(), this.database.database())
                .onShown((Consumer<TabItem>) tab -> {
                    hookSelection((ActivatableWidget) tab.getContent());
                    this.onConfigured.run();
                }), "GLOBAL_AI_HELPER");
    }

    // Hands the database's initial script to the first editor, if there is one.
    private void hookSelection(ActivatableWidget w) {
        // Assumes the first editor is a ScriptEditor.
        if (w.getEditors().isEmpty()) return;
        w.getEditors().get(0).setScript(database.initialScript());
    }

}
