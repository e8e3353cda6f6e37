/*
 * Records, once at construction, facts about the items currently selected in the owner's tree and
 * whether the count of connections with a shared key is under a limit. These are final flags for a
 * menu to read. Later selection changes do not update them.
 */
package app.utils.connman;

import java.util.Arrays;
import java.util.List;

import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.swt.widgets.Widget;

import t3.queries.tree.nodes.KeyValue;
import app.queries.tree.TreeNode;
import org.apache.commons.lang3.ArrayUtils;
import app.utils.FeatureFlag;

class SharedItemMenuState {
    final boolean singleSelected;
    final boolean anySelected;
    final boolean anyManaged;
    final boolean allManaged;
    final boolean anyUnnamed;
    final boolean allPrimary;
    final boolean anyUserAuth;
    final boolean belowLimit;

    final AskQuestionFactory owner;

    SharedItemMenuState(AskQuestionFactory owner, boolean singleSelected) {
        this.owner = owner;

        TreeItem[] items = owner.tree.getSelectedItems();
        // Holds only when the caller asks for a single selection and exactly one item is selected.
        this.singleSelected = singleSelected && items.length == 1;
        this.anySelected = items.length >= 1;
        boolean anyManaged = false;
        boolean allManaged = false;
        boolean anyUnnamed = false;

        // Only items whose data is a TreeNode and is managed are counted. items.length still
        // includes every selected item, so one non-TreeNode item makes allManaged false. Two
        // managed items out of three selected give count 2, so allManaged is false.
        if (!ArrayUtils.isEmpty(items)) {
            List<TreeNode> managed = Arrays.stream(items)
                    .map(TreeItem::getData)
                    .filter(d -> d instanceof TreeNode)
                    .map(d -> (TreeNode) d)
                    .filter(TreeNode::isManaged)
                    .toList();
            long count = managed.size();

            anyManaged = count > 0;
            allManaged = count == items.length;
            anyUnnamed = managed.stream().anyMatch(m -> m.getName() == null);
        }

        this.anyManaged = anyManaged;
        this.anyUnnamed = anyUnnamed;

        this.allManaged = allManaged;

        // allMatch on an empty stream is true, so allPrimary is true when nothing is selected or
        // no item carries TreeNode data.
        this.allPrimary = Arrays.stream(items)
                .map(Widget::getData)
                .filter(d -> d instanceof TreeNode)
                .map(d -> (TreeNode) d)
                .allMatch(TreeNode::isPrimary);

        this.anyUserAuth = Arrays.stream(items)
                .map(Widget::getData)
                .filter(d -> d instanceof TreeNode)
                .map(d -> (TreeNode) d)
                .anyMatch(m -> m.getAuthValue() instanceof KeyValue);
        
        var stream = MongoConnectionManager.getInstance()
            .getConnections().stream()
            .filter(m -> m.getSharedKey() != null);

        // The stream is counted only when the ROBO flag is on. Three connections with a shared key
        // give count 3, so belowLimit is false. With the flag off, belowLimit is always true.
        this.belowLimit = FeatureFlag.ROBO.isEnabled() ? stream.count() < 3 : true;
    }
}
