/*
 * On selection, applies a saved query to the owning listener's host and logs a bookmark use.
 * Nothing happens while the host is inactive; otherwise the resource content is cached first, cast
 * to SavedQuery and passed to the host's query consumer, and only then is the telemetry recorded.
 */
package app.eldanex.gui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

import t3.eldanex.gui.query.SavedQuery;
import t3.resources.ResourceRef;
import t3.resources.cache.ResourceContentCache;
import t3.utils.bookmarks.ui.model.BookmarkRecord;
import t3.utils.bookmarks.ui.model.BookmarkTab;
import t3.utils.logging.TelemetryReporter;

/**
 * Applies the selected saved query resource and logs the bookmark use.
 */
class LoadQuerySelectionListener extends SelectionAdapter {
    final ResourceRef resourceRef;
    final RecentQueriesMenuListener owner;

    LoadQuerySelectionListener(RecentQueriesMenuListener qmml,
            ResourceRef ref) {
        this.owner = qmml;
        this.resourceRef = ref;
    }

    @Override
    public void widgetSelected(SelectionEvent se) {
        if (!owner.host.active) {
        	return;
        }
        
        // Content is read from the reference this call returns, not from the stored one.
        ResourceRef resource = ResourceContentCache.INSTANCE.ensureResourceContentIsCached(this.resourceRef);
        owner.host.queryConsumer.accept((SavedQuery)resource.getContent());
        TelemetryReporter.INSTANCE.logBookmarkApplied(BookmarkTab.SQL_TAB,
                BookmarkRecord.LOAD_QUERY_BUTTON);
    }
}
