package app.eldanex.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.math3.util.Pair;

import app.utils.connman.MongoServerConnection;
import t3.utils.connlist.CollectionNode;
import t3.utils.connlist.ColorableItem;
import t3.utils.connlist.DatabaseNode;
import t3.utils.connlist.IndexNode;
import t3.utils.connlist.ObjectNode;
import t3.utils.connlist.RevealTarget;
import t3.utils.connlist.ViewNode;

/**
 * Resolves tree nodes into {@link app.utils.DifferenceLists} /
 * {@link Pair} data and groups selections by connection.
 */
final class NodeInfoResolver {

    /**
     * Reduce a selected object to its basic connection-tree info
     * ({@link app.utils.DifferenceLists}). Accepts a collection or index node,
     * a database node (or an object node under one), or a colorable item.
     *
     * @param target an object from the client tree.
     *
     * @return basic info for the tree object.
     */
    app.utils.DifferenceLists toNodeInfo(final Object target) {
        // The lookup order is collection or index, then database, then any colorable item; null if
        // none match.
        app.utils.DifferenceLists info = resolveNode(target);
        if (info != null) {
            return info;
        }
        Pair<MongoServerConnection, String> connData = connectionPairOf(target);
        if (connData != null) {
            return new app.utils.DifferenceLists(connData.getFirst(), connData.getSecond(), null);
        }
        if (target instanceof ColorableItem) {
            return new app.utils.DifferenceLists(((ColorableItem) target).getConnection(), null, null);
        }
        return null;
    }

    /**
     * Group a set of selected database/collection items by connection.
     *
     * @param targets the selected objects from the client tree.
     *
     * @return the first connection plus a list of database/collection
     *         name pairs for the selected targets on that connection.
     */
    Pair<MongoServerConnection, List<Pair<String, String>>> groupByConnection(final Object[] targets) {
        // Single selection accepts nested collections but not views; a multi-selection accepts
        // views but skips nested collections.
        List<app.utils.DifferenceLists> infos = collectNodes(targets);
        Map<MongoServerConnection, List<app.utils.DifferenceLists>> groups =
                infos.stream().collect(Collectors.groupingBy(info -> info.connection));
        // Only the first connection in selection order is kept; items on other connections are
        // dropped. An empty selection returns null.
        return infos.stream().map(info -> info.connection).distinct().findFirst()
                    .map(conn -> {
                        List<Pair<String, String>> dbCollPairs =
                                groups.get(conn).stream()
                                      .map(info -> new Pair<String, String>(info.databaseName,
                                              info.collectionName))
                                      .collect(Collectors.toList());
                        return new Pair<MongoServerConnection, List<Pair<String, String>>>(conn, dbCollPairs);
                    })
                    .orElse(null);
    }

    // single selection: collections (nested ones too) and index nodes.
    private app.utils.DifferenceLists resolveNode(final Object obj) {
        return nodeInfoOf(obj, false, true);
    }

    private List<app.utils.DifferenceLists> collectNodes(final Object[] targets) {
        List<app.utils.DifferenceLists> infos = new ArrayList<app.utils.DifferenceLists>();
        for (Object target : targets) {
            app.utils.DifferenceLists tt = nodeInfoOf(target, true, false);
            if (tt != null) {
                infos.add(tt);
            }
        }
        return infos;
    }

    // collection/view/index node to info. includeViews also accepts view
    // nodes; includeAll also accepts nested collections.
    private app.utils.DifferenceLists nodeInfoOf(final Object obj, final boolean includeViews, final boolean includeAll) {
        if (obj instanceof CollectionNode) {
            CollectionNode cnTmp = (CollectionNode) obj;
            // A nested collection counts only when includeAll is set.
            if (!cnTmp.isNested() || includeAll) {
                return new app.utils.DifferenceLists(cnTmp.getConnection(), cnTmp.getDatabaseName(), cnTmp.getName());
            }
        } else if (includeViews && (obj instanceof ViewNode)) {
            return new app.utils.DifferenceLists(((RevealTarget) obj).getConnection(), ((RevealTarget) obj).getDatabaseName(),
                    ((RevealTarget) obj).getName());
        } else if (obj instanceof IndexNode) {
            // An index node maps to its parent collection.
            return new app.utils.DifferenceLists(((IndexNode) obj).getConnection(), ((IndexNode) obj).getDatabaseName(),
                    ((IndexNode) obj).getCollectionName());
        }
        return null;
    }

    private app.utils.DifferenceLists viewInfoOf(final Object obj) {
        if (obj instanceof ViewNode) {
            return new app.utils.DifferenceLists(((ViewNode) obj).getConnection(), ((ViewNode) obj).getDatabaseName(),
                    ((ViewNode) obj).getName());
        }
        return null;
    }

    private Pair<MongoServerConnection, String> connectionPairOf(final Object target) {
        DatabaseNode dbNode = null;
        if (target instanceof DatabaseNode) {
            dbNode = (DatabaseNode) target;
        } else if (target instanceof ObjectNode) {
            dbNode = ((ObjectNode) target).getDatabaseNode();
        }
        if (dbNode != null) {
            return new Pair<MongoServerConnection, String>(dbNode.getConnection(), dbNode.getName());
        }
        return null;
    }

}
