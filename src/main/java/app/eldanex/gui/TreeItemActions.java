package app.eldanex.gui;

import static java.util.Objects.isNull;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

import t3.utils.connlist.DatabaseNode;
import t3.utils.connlist.ProcedureNode;
import t3.utils.connlist.folders.FunctionsNode;

class TreeItemActions extends TreeActionBase {

  TreeItemActions(AppWindow appWindow) {
    super(appWindow);
  }

  /**
   * Informs the function manager panels of the target about the given function name and makes
   * sure the connections tree has a node for it.
   *
   * @param target   the target whose database holds the function
   * @param name     non-null, non-empty
   */
  public void notifyRenamed(ActionTarget target, String name) {
    // Nothing happens once the main shell is disposed or when the name is null or empty.
    if (!AppWindow.getShell().isDisposed() && !StringUtils.isEmpty(name)) {
      // Panels are told to drop the name, although the tree node for it is created below if
      // missing.
      TabLookup.findMatching(t3.eldanex.gui.storedfunctions.FunctionManagerPanel.class, target)
          .forEach(f -> f.onFunctionRemoved(name));

      OpenConnectionsTreeView connsView = appWindow.getLayoutManager().getTreeView();
      DatabaseNode dbNode = connsView.getDatabaseNode(target.connection(),
          target.database());

      // With no database node open in the tree, only the panels are updated.
      if (isNull(dbNode)) {
        return;
      }

      FunctionsNode fnNode = dbNode.getFunctionsNode();

      // The function node is created and its folder refreshed only when no child with this name
      // exists.
      runIfAbsent(fnNode, name,
          () -> {
            new ProcedureNode(name, fnNode);
            connsView.getTreeViewer().refresh(fnNode);
          });

    }
  }

  /**
   * Renames the specified old function node to the new name, or creates a node with the new name
   * if the old one is not in the tree.
   *
   * @param target  target
   * @param oldName non-null, non-empty
   * @param newName non-null, non-empty
   */
  public void renameNode(ActionTarget target, String oldName, String newName) {
    if (!AppWindow.getShell().isDisposed()) {
      // If either name is null or empty, neither the panels nor the tree are touched.
      if (isBlank(oldName, newName)) {
        return;
      }

      TabLookup.findMatching(t3.eldanex.gui.storedfunctions.FunctionManagerPanel.class, target)
          .forEach(f -> f.onFunctionRenamed(oldName, newName));

      OpenConnectionsTreeView connsView = appWindow.getLayoutManager().getTreeView();
      DatabaseNode dbNode = findDatabaseNode(connsView, target);
      if (isNull(dbNode)) {
        return;
      }
      FunctionsNode fnNode = dbNode.getFunctionsNode();

      // The cast assumes every child of the functions folder is a ProcedureNode.
      ProcedureNode node = fnNode.findChild(oldName);

      // An existing node is renamed in place; otherwise a node with the new name is added under
      // the folder.
      acceptOrRun(node, oldFn -> {
            ((ProcedureNode) oldFn).setName(newName);
            connsView.getTreeViewer().refresh(oldFn);
          },
          () -> {
            new ProcedureNode(newName, fnNode);
            connsView.getTreeViewer().refresh(fnNode);
          });
    }
  }

  private boolean isBlank(String oldName, String newName) {
    return StringUtils.isEmpty(oldName) || StringUtils.isEmpty(newName);
  }

  /**
   * Removes from the tree the given list of function nodes based on their names
   *
   * @param target  target
   * @param objects Collection of items to be removed from the connections tree
   */
  public void deleteNodes(ActionTarget target, List objects) {
    if (!AppWindow.getShell().isDisposed()) {
      // An empty list returns before panels are notified.
      if (objects.isEmpty()) {
        return;
      }
      TabLookup.findMatching(t3.eldanex.gui.storedfunctions.FunctionManagerPanel.class, target)
          .forEach(f -> f.onFunctionsRemoved(objects));

      // remove the object from the tree
      OpenConnectionsTreeView connsView = appWindow.getLayoutManager().getTreeView();
      DatabaseNode dbNode = findDatabaseNode(connsView, target);
      if (isNull(dbNode)) {
        return;
      }

      removeAndRefresh(connsView, dbNode.getFunctionsNode(), objects);
    }
  }
}
