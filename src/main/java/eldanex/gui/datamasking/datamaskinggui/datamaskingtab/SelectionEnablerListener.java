/*
 * Keeps the rule editor's six buttons in step with the viewer selection: an empty selection
 * disables all of them, and any other selection enables each one only if the editor's permissions
 * allow its matching MaskingAction.
 */
package eldanex.gui.datamasking.datamaskinggui.datamaskingtab;

import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;

class SelectionEnablerListener implements ISelectionChangedListener {
    final MaskingRuleEditor context;

    SelectionEnablerListener(MaskingRuleEditor ctrl) {
        this.context = ctrl;
    }

    @Override
    public void selectionChanged(SelectionChangedEvent event) {
        if (event.getSelection().isEmpty()) {
            clearEnablement();
        } else {
            // Each button maps to one action: move down, move up, add child, add sibling, edit,
            // remove; the selected items themselves are not inspected.
            context.moveDownButton.setEnabled(context.permissions.isAllowed(MaskingAction.MOVE_DOWN));
            context.moveUpButton.setEnabled(context.permissions.isAllowed(MaskingAction.MOVE_UP));
            context.addChildButton.setEnabled(context.permissions.isAllowed(MaskingAction.ADD_CHILD));
            context.addSiblingButton.setEnabled(context.permissions.isAllowed(MaskingAction.ADD_SIBLING));
            context.editButton.setEnabled(context.permissions.isAllowed(MaskingAction.EDIT_MASKING));
            context.removeButton.setEnabled(context.permissions.isAllowed(MaskingAction.REMOVE_MASKING));
        }
    }

    /**
     * Used for an empty selection; disables every button regardless of permissions.
     */
    private void clearEnablement() {
        context.moveDownButton.setEnabled(false);
        context.moveUpButton.setEnabled(false);
        context.addChildButton.setEnabled(false);
        context.addSiblingButton.setEnabled(false);
        context.editButton.setEnabled(false);
        context.removeButton.setEnabled(false);
    }
}
