/*
 * Answers the validation rules for a collection page by reading the page's connection,
 * databaseName and collectionName fields on each call, so results follow the page's current
 * selection. Until all three are set, the name getters return null, the validation error asks for
 * a target collection and the read-only lock reports false.
 */
package t3.utils.export.wizard;

import app.utils.Feature;
import app.utils.PermissionChecker;
import t3.utils.export.ValidationRules;

class CollectionValidator implements ValidationRules {

    final CollectionPage page;

    CollectionValidator(CollectionPage p) {
        page = p;
    }

    @Override
    public String getSourceDescription() {
        return page.getSourceSettings().getDescription();
    }

    @Override
    public String getConnectionName() {
        if (isIncomplete()) {
            return null;
        }
        return page.connection.getSettings().getName();
    }

    @Override
    public String getDatabaseName() {
        if (isIncomplete()) {
            return null;
        }
        return page.databaseName;
    }

    @Override
    public String getCollectionName() {
        if (isIncomplete()) {
            return null;
        }
        return page.collectionName;
    }

    @Override
    public String getPrimaryDetail() {
        // Unlike the name getters, the detail lookups pass the connection on even when the
        // selection is incomplete.
        return primaryDetailOf(page.connection);
    }

    @Override
    public String getSecondaryDetail() {
        return secondaryDetailOf(page.connection);
    }

    @Override
    public String getValidationError() {
        if (isIncomplete()) {
            return "Select target collection";
        }
        return null;
    }

    @Override
    public boolean isReadOnlyLocked() {
        if (isIncomplete()) {
            return false;
        }
        // The lock holds only when the READ_ONLY_LOCK feature is present and the chosen connection
        // is marked read-only.
        return PermissionChecker.hasFeature(Feature.READ_ONLY_LOCK) && page.connection.getSettings().isReadOnly();
    }

    private boolean isIncomplete() {
        return page.connection == null
                || page.databaseName == null
                || page.collectionName == null;

    }

}
