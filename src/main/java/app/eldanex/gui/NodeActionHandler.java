/*
 * Decides what happens when a connections tree node is activated, by testing its runtime type in a
 * fixed order. Procedure nodes go to stored functions, then the users or roles guards, then the
 * mode-based opener. Collection and view nodes go to the mode-based opener. Databases, connections
 * and folders are expanded, and other data nodes open collection history, index, search, users or
 * roles views. A node that no branch claims falls through to openObject, which opens IntelliShell
 * in the active folder.
 */
package app.eldanex.gui;

import static app.utils.PermissionChecker.isAllowed;

import app.searchindex.ui.IndexNavigator;
import app.utils.Feature;
import t3.utils.connlist.CollectionDetailNode;
import t3.utils.connlist.CollectionNode;
import t3.utils.connlist.ColorableItem;
import t3.utils.connlist.ConnectionTreeNode;
import t3.utils.connlist.DatabaseNode;
import t3.utils.connlist.IndexNode;
import t3.utils.connlist.InfoLabelItem;
import t3.utils.connlist.LazyLoader;
import t3.utils.connlist.ObjectFolderNode;
import t3.utils.connlist.ConnectingPlaceholder;
import t3.utils.connlist.ProcedureNode;
import t3.utils.connlist.BaseConnectionTreeViewer;
import t3.utils.connlist.ViewNode;
import t3.utils.connlist.folders.ContainerNode;
import t3.utils.settings.AiSettingsChecker;

final class NodeActionHandler
{
    private final OpenConnectionsTreeView controller;
    private final AppWindow appWindow;
    private final TreeEventRouter dataView;
    private final BaseConnectionTreeViewer treeViewer;
    private final String name;

    NodeActionHandler(OpenConnectionsTreeView controller, AppWindow appWindow,
                          TreeEventRouter dataView, BaseConnectionTreeViewer treeViewer,
                          String name)
    {
        this.controller = controller;
        this.appWindow = appWindow;
        this.dataView = dataView;
        this.treeViewer = treeViewer;
        this.name = name;
    }

    /**
     * Nodes of these types are expanded in the tree instead of opened; a ProcedureNode never
     * reaches this check.
     */
    private boolean isExpandable(Object o)
    {
        return o instanceof DatabaseNode
            || o instanceof ConnectionTreeNode
            || o instanceof ObjectFolderNode
            || o instanceof ContainerNode;
    }

    void handleAction(Object o)
    {
        if (o == null)
            return;

        // Procedure nodes take their own path: if none of their handlers claims the node, it goes
        // straight to openObject without the other type tests.
        if (o instanceof ProcedureNode) {
            if (handleCollectionNode((ProcedureNode) o))
                return;
        } else {
            // Order matters, because a node claimed by an earlier check returns before any later
            // one runs; for example, a handled CollectionNode is never tested for expansion.
            if (handleCollectionObject(o)) return;
            if (handleViewObject(o)) return;

            if (isExpandable(o))
            {
                treeViewer.setExpandedState(o, true);
                return;
            }

            // Data nodes not claimed here fall through to openObject below.
            if (handleDataNode(o)) return;
        }

        openObject(o);
    }

    /**
     * Returns true once the node has been dealt with. A connecting placeholder is claimed with no
     * action, so activating it does nothing.
     */
    private boolean handleDataNode(Object o)
    {
        if (o instanceof CollectionDetailNode)
        {
            CollectionDetailNode detail = (CollectionDetailNode) o;
            appWindow.getTreeHelper().openCollectionHistory(detail.getCollection());
            return true;
        }
        if (o instanceof LazyLoader)
        {
            openObject(o);
            return true;
        }

        // When the GridFS feature is not permitted, an info label is not claimed here and moves on
        // to the later checks, ending at openObject if none match.
        if (o instanceof InfoLabelItem && isAllowed(Feature.GRIDFS_TAB))
        {
            dataView.onEvent(o);
            return true;
        }

        if (o instanceof ConnectingPlaceholder)
        {
            return true;
        }

        if (handleAppNode(o))
        {
            return true;
        }
        if (handleTabNode(o))
        {
            return true;
        }
        return false;
    }

    /**
     * Index nodes and index groups are claimed after their window call; any other node is claimed
     * only if the search navigator opened it.
     */
    private boolean handleAppNode(Object o)
    {
        if (o instanceof IndexNode)
        {
            appWindow.showIndexManager(o);
        }
        else if (o instanceof t3.utils.connlist.IndexGroupNode)
        {
            appWindow.findOrOpenIndex(o);
        }

        else if (IndexNavigator.openIfSearchNode(o))
        {
            return true;
        }
        else
        {
            return false;
        }

        return true;
    }

    /**
     * A user or label node whose tab feature is not permitted is not claimed, so it falls through
     * to openObject.
     */
    private boolean handleTabNode(Object o)
    {
        if (o instanceof t3.utils.connlist.UserNode
            && isAllowed(Feature.USERS_TAB))
        {
            appWindow.openUsersTab();
            return true;
        }

        if (o instanceof t3.utils.connlist.NodeLabelItem
            && isAllowed(Feature.ROLES_TAB))
        {
            appWindow.openRolesTab();
            return true;
        }

        return false;
    }

    private boolean handleCollectionObject(Object o)
    {
        if (o instanceof CollectionNode)
        {
            if (handleByMode((CollectionNode) o))
                return true;
        }
        return false;
    }

    private boolean handleViewObject(Object o)
    {
        if (o instanceof ViewNode)
        {
            if (handleByMode((ViewNode) o))
                return true;
        }
        return false;
    }

    /**
     * Checks run in order: stored functions first, then the users and roles guards, and only then
     * the mode-based opener.
     */
    private boolean handleCollectionNode(ProcedureNode o)
    {
        if (o.isStoredFunctions())
        {
            StoredFunctionsOpener.openStoredFunctions(appWindow, o);
            return true;
        }
        if (TabAccessGuard.checkUsersTab(appWindow, o))
        {
            return true;
        }
        if (TabAccessGuard.checkRolesTab(appWindow, o))
        {
            return true;
        }
        return handleByMode(o);
    }

    // The configured default mode decides where a double-clicked item opens
    private boolean handleByMode(ColorableItem o)
    {
        // Any mode other than the three listed uses the collection-tab branch.
        return switch (AiSettingsChecker.getInstance().getMode())
        {
            case INTELLISHELL -> handleIntelliShell(o);
            // The aggregation and SQL handlers open by the stored name, so the node itself is not
            // passed on.
            case AGGREGATION_BUILDER -> handleAggregation();
            case SQL -> handleSql();
            default -> handleCollectionTab(o);
        };
    }

    private boolean handleIntelliShell(ColorableItem o)
    {
        if (isAllowed(Feature.INTELLISHELL))
        {
            openObject(o);
            return true;
        }
        return false;
    }

    private boolean handleAggregation()
    {
        if (isAllowed(Feature.AGGREGATION_EDITOR))
        {
            controller.getFilterHandler().openAggregationEditor(name);
            return true;
        }
        return false;
    }

    private boolean handleSql()
    {
        if (isAllowed(Feature.SQL_QUERY))
        {
            controller.getFilterHandler().openSqlTabInCurrent(name);
            return true;
        }
        return false;
    }

    /**
     * Only collection and view nodes are opened here. For a ProcedureNode this returns false,
     * which handleAction turns into openObject.
     */
    private boolean handleCollectionTab(ColorableItem o)
    {
        if (isAllowed(Feature.COLLECTION_TAB))
        {
            if (o instanceof CollectionNode)
            {
                controller.openCollectionTab((CollectionNode) o, name);
                return true;
            }
            else if (o instanceof ViewNode)
            {
                controller.openView((ViewNode) o);
                return true;
            }
        }
        return false;
    }

    private void openObject(Object o)
    {
        // The active folder is resolved at call time, so IntelliShell opens wherever the user is
        // currently working.
        controller.getFilterHandler().openIntelliShellFor(o, appWindow.getTabFolder().getActiveFolder(), name);
    }
}
