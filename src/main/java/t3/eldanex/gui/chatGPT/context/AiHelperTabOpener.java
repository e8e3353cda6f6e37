/*
 * Opens a collection view for the AI Helper's stored target and copies a parsed find query into
 * it. openAiHelperTab builds a ConnectionGroup from the data source's connection, database and
 * collection name, then asks the window for a view. When a view comes back, the query code is
 * parsed, its parts are set on the tab, the query may run at once, and then the afterOpen hook
 * fires. Parse and population failures are logged, not thrown, so afterOpen still runs after a tab
 * opens even when its query could not be applied.
 */
package t3.eldanex.gui.chatGPT.context;

import org.pmw.tinylog.Logger;

import app.eldanex.gui.AppWindow;
import app.eldanex.gui.CollectionTab;
import t3.utils.query.FindQueryParser;
import t3.utils.query.find.FindQuery;
import t3.utils.settings.AiSettingsChecker;
import t3.utils.connlist.ConnectionGroup;

/**
 * Opens a collection tab for an AI Helper query, fills in the parsed query and optionally runs it.
 */
class AiHelperTabOpener {
    private final AppWindow appWindow;
    private final t3.eldanex.gui.chatGPT.context.AppDatabase dataSource;
    /**
     * Hook run after each successful open; the two-argument constructor makes it broadcast the
     * active-tab change through the TabRegistry.
     */
    private final Runnable afterOpen;

    AiHelperTabOpener(AppWindow appWindow, t3.eldanex.gui.chatGPT.context.AppDatabase dataSource) {
        this(appWindow, dataSource, () -> t3.mcp.tabs.TabRegistry.getInstance().broadcastActiveChange());
    }

    AiHelperTabOpener(AppWindow appWindow, t3.eldanex.gui.chatGPT.context.AppDatabase dataSource, Runnable afterOpen) {
        this.appWindow = appWindow;
        this.dataSource = dataSource;
        this.afterOpen = afterOpen;
    }

    void openAiHelperTab() {
        var group = new ConnectionGroup(dataSource.connection(), dataSource.database(), dataSource.collectionName().value(), null);
        var tab = appWindow.openView(group, "GLOBAL_AI_HELPER");

        // A null tab means the view could not be opened; nothing is populated and afterOpen is not
        // run.
        if (tab != null) {
            populateCollectionTab(tab);
            afterOpen.run();
        } else {
            Logger.error("Failed to open collection tab for: {}", dataSource.collectionName().value());
        }
    }

    private void populateCollectionTab(CollectionTab tab) {
        try {
            var queryCode = dataSource.queryCode();
            var findQuery = FindQueryParser.parse(queryCode);

            if (findQuery != null) {
                applyParsedQuery(tab, findQuery);
            } else {
                Logger.error("Failed to parse AI Helper query code");
            }
        } catch (Exception e) {
            Logger.error(e, "Failed to populate collection tab from AI Helper");
        }
    }

    private void applyParsedQuery(CollectionTab tab, FindQuery query) {
        tab.setQuery(query.getQuery());

        if (query.hasProjection()) {
            tab.setProjection(query.getProjection().toJson());
        }

        if (query.hasSort()) {
            tab.setSort(query.getSort().toJson());
        }

        // Skip and limit are set only when positive, so a parsed value of 0 leaves whatever the
        // tab already holds.
        if (query.getSkip() > 0) {
            tab.setSkip(query.getSkip());
        }

        if (query.getLimit() > 0) {
            tab.setLimit(query.getLimit());
        }

        // Filter, projection, sort, skip and limit are all set above before this check, so an
        // automatic run uses the parsed query.
        boolean shouldAutoExecute = AiSettingsChecker.getInstance().isAutoExecuteEnabled();

        if (shouldAutoExecute) {
            var fetchSize = resolveFetchSize();
            tab.executeQuery(fetchSize, 0, false);
            Logger.info("Auto-executed AI Helper query with correct projection and limit");
        }
    }

    /**
     * Prefers the connection's own initial document count; only when the connection or its
     * settings are null does it fall back to the AI setting's fetch size.
     */
    int resolveFetchSize() {
        if (dataSource.connection() != null) {
            var settings = dataSource.connection().getSettings();
            if (settings != null) {
                return settings.getInitDocNum();
            }
        }
        return AiSettingsChecker.getInstance().getFetchSize();
    }
}
