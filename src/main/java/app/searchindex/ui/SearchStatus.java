/*
 * Holds what the status view shows: a list of items, an optional message and an optional filter
 * text. forDeployment turns a command failure into an empty result with a message; withFilter
 * returns a copy carrying a filter.
 */
package app.searchindex.ui;

import java.util.List;

import t3.searchindex.CommandFailure;
import t3.searchindex.NotSupportedError;

final class SearchStatus {

    private final List items;
    private String message;
    private String filter;

    SearchStatus(List items, String message) {
        this.items = items;
        this.message = message;
    }

    /**
     * Leaves the message null, meaning no message is shown.
     */
    SearchStatus(List items) {
        this.items = items;
    }

    static SearchStatus forDeployment(CommandFailure error) {
        // Deployments without Search get an explanation instead of the raw error.
        if (error instanceof NotSupportedError) {
            return new SearchStatus(List.of(),
                    "Search is not enabled on this deployment.");
        }
        return new SearchStatus(List.of(), error.getDescription());
    }

    List getItems() {
        return items;
    }

    String getMessage() {
        return message;
    }

    String getFilter() {
        return filter;
    }

    /**
     * The copy shares the same items list and message; only the copy gets the filter, and the
     * original keeps its own.
     */
    SearchStatus withFilter(String filter) {
        SearchStatus result = new SearchStatus(this.items, this.message);
        result.filter = filter;
        return result;
    }
}
