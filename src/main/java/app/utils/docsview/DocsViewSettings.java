/*
 * Stores view settings under "docsview.settings" through FilePropertyStore. A property key is
 * built from the query type's prefix, the database and, if there is one, the collection of the
 * selected table node. Stored XML values are parsed into DocsTableViewState.
 */
package app.utils.docsview;

import java.util.Optional;

import utils.docsview.tableview.DocsTableNode;
import t3.utils.document.DocumentContainer;

public class DocsViewSettings extends FilePropertyStore {

    DocsViewSettings() {
        super("docsview.settings");
    }

    /**
     * With prefix "MAP_REDUCE:", database "shop" and a collection found, the key is
     * "MAP_REDUCE:shop:" plus getCollectionName(). With no collection it is "MAP_REDUCE:shop". A
     * parent that is not a DocumentContainer yields an empty Optional.
     */
    protected Optional buildKey(final DocsQueryType type, final DocsTableNode selectedNode) {
        Object parent = selectedNode.getParentObject();
        if (parent instanceof DocumentContainer) {
            Optional database = ((DocumentContainer) parent).getDatabaseName();
            if (database.isPresent()) {
                Optional col_name = selectedNode.findCollection();
                if (col_name.isPresent()) {
                    // The collection part comes from getCollectionName(), not from the value
                    // findCollection() returned. That value is only tested for presence.
                    return Optional.of(type.getPrefix() + (String) database.get() + ":"
                            + selectedNode.getCollectionName());
                } else {
                    return Optional.of(type.getPrefix() + (String) database.get());
                }
            }
            // Reached only when the database is absent, so the result is an empty Optional.
            return database;
        } else {
            return Optional.empty();
        }
    }

    protected DocsTableViewState createState(final String xml) {
        return DocsTableViewState.fromXml(xml);
    }

    @Override
    protected ViewState parseValue(final String xml) {
        return createState(xml);
    }

    @Override
    protected Optional propertyKey(final DocsQueryType type, final Object selectedNode) {
        // The node is cast to DocsTableNode, so any other type throws ClassCastException.
        return buildKey(type, (DocsTableNode) selectedNode);
    }
}
