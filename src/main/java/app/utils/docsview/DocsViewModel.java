/*
 * Contract for a view that shows a DocumentContainer and filters it by a SortOrder mode.
 */
package app.utils.docsview;

import t3.utils.document.DocumentContainer;

public interface DocsViewModel {
    SortOrder getFilterMode();

    void setFilterMode(SortOrder mode);

    boolean isFiltering();

    void applyFilter(SortOrder mode);

    void setData(DocumentContainer data);
}
