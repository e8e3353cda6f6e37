/*
 * Tree node for a saved query, built either from a ConnectionRef or from an id alone.
 * fetchContentAsync post-processes the base class's asynchronous load. A missing schema is filled
 * in, with the default schema for my-resources items and otherwise from the root
 * SharedFolderNode's connection. A null model becomes an empty QueryDefinition. getAccessLevel
 * picks a SelectionHost by comparing the resource's owner id with ScriptBookmark and then
 * SecondaryPanel, and falls back to QueryModel.
 */
package app.queries.tree;

import java.util.concurrent.CompletableFuture;

import t3.eldanex.gui.query.ModelBuilder;
import t3.eldanex.gui.query.QueryModel;
import t3.eldanex.gui.query.SecondaryPanel;
import t3.eldanex.gui.querybuilder.ScriptBookmark;
import t3.eldanex.gui.saved.QueryContext;
import t3.share.resources.ConnectionRef;
import app.utils.SelectionHost;
import t3.utils.query.QueryDefinition;

public class ItemNode extends ResourceNode implements NodeVisitable {

    public ItemNode(ConnectionRef resource, TreeNode parent) {
        super(resource, null, parent);
    }

    public ItemNode(String id, TreeNode parent) {
        super(null, id, parent);
    }

    public CompletableFuture<QueryContext> getQueryResult() {
        return fetchContentAsync();
    }

    @Override
    public CompletableFuture fetchContentAsync() {
        return super.fetchContentAsync().thenApply(m -> {
            // The base future must yield a QueryModel or null. Any other value fails the cast, and
            // the returned future then completes exceptionally.
            QueryModel model = ((QueryModel) m);
            // Fill in a schema when the loaded model has none.
            if (model != null && model.getSchema() == null) {
                if (isMyResources()) {
                    model.setSchema(ModelBuilder.defaultSchema());
                } else {
                    // A shared item's root is expected to be a SharedFolderNode; its schema comes
                    // from that connection.
                    model.setSchema(ModelBuilder
                            .forConnection(((SharedFolderNode) getRoot()).getConnectionInfo()).build());
                }
            }
            // The future never completes with null: a missing model becomes a QueryDefinition over
            // "{}".
            return model == null ? new QueryDefinition("{}") : model;
        });
    }

    public SelectionHost getAccessLevel() {
        // An id-only node has no resource, so it gets the QueryModel level without an owner
        // lookup.
        if (getResource() == null) return QueryModel.level();
        if (ScriptBookmark.ownerId().equals(getResource().getInfo().getOwnerId()))
            return ScriptBookmark.level();
        if (SecondaryPanel.ownerId().equals(getResource().getInfo().getOwnerId()))
            return SecondaryPanel.level();
        return QueryModel.level();
    }

    @Override
    public void accept(NodeVisitor visitor) {
        visitor.visitSavedQuery(this);
    }

}
