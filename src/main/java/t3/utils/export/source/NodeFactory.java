/*
 * Maps an item picked in the connection tree to a serializable export source, or to null when that
 * item cannot be exported. The exclusion checks run first, then an instanceof chain picks the
 * source type, where the first matching branch wins and an unmatched type yields null.
 */
package t3.utils.export.source;

import app.utils.connman.MongoServerConnection;
import t3.utils.connlist.ColorableItem;
import t3.utils.connlist.UserNode;
import t3.utils.connlist.ConnectionTreeNode;
import t3.utils.connlist.DatabaseNode;
import t3.utils.connlist.folders.FunctionsNode;
import t3.utils.connlist.IndexNode;
import t3.utils.connlist.InfoLabelItem;
import t3.utils.connlist.NodeLabelItem;
import t3.utils.connlist.ProcedureNode;
import t3.utils.connlist.RevealTarget;
import t3.utils.connlist.ViewNode;
import t3.utils.connlist.folders.BucketsNode;
import t3.utils.connlist.folders.TablesNode;
import t3.utils.connlist.folders.UsersNode;
import t3.utils.connlist.folders.FunctionsNode;
import t3.utils.connlist.folders.RolesNode;
import t3.utils.connlist.folders.SystemCollectionsNode;
import t3.utils.connlist.folders.ViewsNode;

public class NodeFactory {

    public static SerializableExportSource create(Object in) {
        SerializableExportSource esn = null;
        // Exclusions come before the chain, so e.g. an excluded RevealTarget returns null and
        // never becomes a CollectionRef.
        if (isIndexNode(in) || isExcludedRevealTarget(in)) {
            return null;
        }
        if (isFunctionNode(in) || isConnectionGroup(in) || isLabelNode(in)) {
            return null;
        }
        if (isSkipped(in)) {
            return null;
        }
        // Both a connection tree node and a bare MongoServerConnection map to a server source
        // built from the connection id.
        if (in instanceof ConnectionTreeNode) {
            ConnectionTreeNode ctq = (ConnectionTreeNode) in;
            esn = new ServerExportSource(ctq.getConnection().getId());
        } else if (in instanceof DatabaseNode) {
            DatabaseNode dq = (DatabaseNode) in;
            esn = new DatabaseExportSource(dq.getConnection().getId(), dq.getName());
        } else if (in instanceof TablesNode) {
            TablesNode cq = (TablesNode) in;
            esn = new CollectionsNode(cq.getConnection().getId(), cq.getDatabaseName());
        } else if (in instanceof ViewsNode) {
            ViewsNode dq = (ViewsNode) in;
            esn = new ViewsNodeSource(dq.getConnection().getId(), dq.getDatabaseName());
        } else if (in instanceof BucketsNode) {
            BucketsNode bq = (BucketsNode) in;
            esn = new GridFsBucketsNodeSource(bq.getConnection().getId(), bq
                    .getDatabaseName());
        } else if (in instanceof SystemCollectionsNode) {
            SystemCollectionsNode qr = (SystemCollectionsNode) in;
            esn = new SystemCollectionsExportSource(qr.getConnection()
                                                            .getId(), qr.getDatabaseName());
        } else if (in instanceof InfoLabelItem) {
            InfoLabelItem ili = (InfoLabelItem) in;
            // An InfoLabelItem is exported as a single GridFS bucket, with its name used as the
            // bucket name.
            esn = new GridFsBucketSource(ili.getConnection().getId(), ili
                    .getDatabaseName(), ili.getName());
        } else if (in instanceof RevealTarget) {
            // Its database name is taken from the database node above it.
            RevealTarget ci = (RevealTarget) in;
            esn = new CollectionRef(ci.getConnection().getId(), ci.getDatabaseName(), ci.getName());
        } else if (in instanceof MongoServerConnection) {
            MongoServerConnection c = (MongoServerConnection) in;
            esn = new ServerExportSource(c.getId());
        }
        return esn;
    }

    public static boolean isIndexNode(Object in) {
        return in instanceof IndexNode;
    }

    public static boolean isExcludedRevealTarget(Object in) {
        // Only a RevealTarget that reports itself as excluded is caught here; other RevealTargets
        // go on to become collection references.
        return in instanceof RevealTarget && ((RevealTarget) in).isExcluded();
    }
    
    public static boolean isFunctionNode(Object in) {
        return in instanceof FunctionsNode || in instanceof FunctionsNode;
    }
    
    public static boolean isConnectionGroup(Object in) {
        return in instanceof UsersNode || in instanceof UserNode;
    }
    
    public static boolean isLabelNode(Object in) {
        return in instanceof RolesNode || in instanceof NodeLabelItem;
    }
    
    public static boolean isSkipped(Object in) {
        return in instanceof ProcedureNode || in instanceof SystemCollectionsNode;
    }
    
    /**
     * True for InfoLabelItem and ViewNode items.
     */
    public static boolean isCollectionLike(ColorableItem item) {
        return item instanceof InfoLabelItem || item instanceof ViewNode;
    }
}
