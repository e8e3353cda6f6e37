/*
 * Shared helpers for connection-tree actions: looking up a database node, running an action only
 * when a container has no child of a given name, passing a non-null target to a consumer or
 * otherwise running a fallback, and removing resolved child nodes followed by a single tree
 * refresh.
 */
package app.eldanex.gui;

import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.pmw.tinylog.Logger;

import t3.utils.connlist.DatabaseNode;
import t3.utils.connlist.RevealTarget;
import t3.utils.connlist.folders.ContainerNode;

abstract class TreeActionBase {

    protected final AppWindow appWindow;

    protected TreeActionBase(AppWindow appWindow) {
        this.appWindow = appWindow;
    }

    protected DatabaseNode findDatabaseNode(OpenConnectionsTreeView connectionTree, ActionTarget target) {
        DatabaseNode dbNode = connectionTree.getDatabaseNode(target.getConnection(), target.database());
        // A missing node is logged as a warning and null is still returned, so callers must check
        // it.
        if (dbNode == null) {
            Logger.warn("Could not find database node for " + target.database() + "@" + target.getConnection().getDisplayName());
        }
        return dbNode;
    }

    protected void runIfAbsent(ContainerNode<?> parent, String name, Runnable action) {
        // Names are compared with equals, so the match is exact and case-sensitive.
        boolean exists = parent.getChildren().stream().anyMatch(child -> child.getName().equals(name));
        if (!exists) {
            action.run();
        }
    }

    protected void acceptOrRun(RevealTarget object, Consumer consumer, Runnable action) {
        if (object != null) {
            consumer.accept(object);
        } else {
            action.run();
        }
    }

    protected void removeAndRefresh(OpenConnectionsTreeView connectionTree, ContainerNode parent, List<?> children) {
        // Entries that findNode can't resolve are dropped, and the viewer is refreshed only when
        // at least one node was actually removed.
        List<RevealTarget> toRemove = children.stream()
                                              .map(parent::findNode)
                                              .filter(Objects::nonNull)
                                              .collect(Collectors.toList());
        if (!toRemove.isEmpty()) {
            toRemove.forEach(RevealTarget::remove);
            connectionTree.getTreeViewer()
                          .refresh(parent);
        }
    }
}
