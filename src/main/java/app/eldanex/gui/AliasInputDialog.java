/*
 * Prompts for a new alias for a connection-tree item, prefilled with its current alias and checked
 * by a validator lambda built from the tree viewer and the item. The validator trims the input and
 * returns an empty string for null, blank or unchanged text, a message for text that is too long,
 * already used as an alias, matching a sibling's name or containing a forbidden character, and
 * null otherwise. setErrorMessage shows the sibling-name message as a warning and any other value
 * as an error, and the initial size takes its width from that same message.
 */
package app.eldanex.gui;

import java.util.Arrays;
import java.util.Objects;

import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Shell;

import t3.utils.gui.connection.TextInputDialog;
import t3.utils.gui.connection.MessageLevel;
import t3.utils.connlist.ColorableItem;
import t3.utils.connlist.BaseConnectionTreeViewer;
import t3.utils.connlist.TreeContentProvider;
import t3.utils.connlist.folders.ContainerNode;

final class AliasInputDialog extends TextInputDialog {

    private static final int MAX_ALIAS_LENGTH = 50;
    /**
     * Checked after trimming, so a leading or trailing newline or tab is stripped rather than
     * rejected; only inner ones, as in "a\tb", fail.
     */
    private static final char[] FORBIDDEN_CHARS = {'$', '\n', '\t'};

    private static final String DUPLICATE_NAME_MESSAGE = "There is already an element with the same name at the same level in the connection tree.";
        
    AliasInputDialog(Shell parentShell, String title, String message,
              ColorableItem update, BaseConnectionTreeViewer viewer) {
        super(parentShell, title, message, update.getAlias(),
                createValidator(viewer, update));
    }

    @Override
    protected Point getInitialSize() {
        return getShell().computeSize(measureErrorLabel(
                DUPLICATE_NAME_MESSAGE),
                SWT.DEFAULT, true);
    }

    @Override
    public void setErrorMessage(String newErrorMessage) {
        // Objects.equals takes a null message without a NullPointerException, and null goes to the
        // ERROR branch.
        if(Objects.equals(newErrorMessage,
                DUPLICATE_NAME_MESSAGE)) {
            showErrorMessage(newErrorMessage, MessageLevel.WARNING);
        } else {
            showErrorMessage(newErrorMessage, MessageLevel.ERROR);
        }
    }

    private static IInputValidator createValidator(BaseConnectionTreeViewer viewer, ColorableItem update) {
        return (input) -> {
            if (input == null) {
                return "";
            }

            String trimmed = input.trim();

            if (trimmed.isEmpty()) {
                return "";
            }
            
            // Counts trimmed characters: 50 passes and 51 fails, however much surrounding
            // whitespace was typed.
            if (trimmed.length() > MAX_ALIAS_LENGTH) {
                return String.format("Alias have a limit of %d characters.",
                        MAX_ALIAS_LENGTH);
            }
            
            // Coming before the in-use checks, this keeps the item's own current alias from being
            // reported as a clash with itself.
            if (trimmed.equals(update.getAlias())) {
                return "";
            }
            
            if (isAliasInUse(viewer, update, trimmed)) {
                return "The selected alias is already in use. Please use a different name.";
            }
            
            // Compares names, not aliases, of the same parent's children, so it can fire even when
            // no alias clashes.
            if (isNameTakenAtLevel(viewer, update, trimmed)) {
                return DUPLICATE_NAME_MESSAGE;
            }
            
            for (char forbidden : FORBIDDEN_CHARS) {
                if (trimmed.indexOf(forbidden) > -1) {
                    return "$ symbol, line breaks or tabs are not allowed in alias names.";
                }
            }
            
            return null; 
        };
    }

    /**
     * Checks if the proposed alias is used by a sibling or, when the parent is a
     * container node, by any node one level below the container's owner node.
     */
    private static boolean isAliasInUse(BaseConnectionTreeViewer viewer, ColorableItem item, String proposedName) {
        ColorableItem parent = item.getParentItem();
        TreeContentProvider cp = (TreeContentProvider) viewer.getContentProvider();
        
        // For a container parent the search skips the siblings and covers every grandchild of the
        // container's database node instead; each child read must be a ColorableItem or the cast
        // throws ClassCastException.
        if (parent instanceof ContainerNode cn) {
            Object[] top = cp.getChildren(cn.getDatabaseNode());
            return Arrays.stream(top)
                    .flatMap(i -> Arrays.stream(cp.getChildren(i)))
                    .map(i -> ((ColorableItem)i).getAlias())
                    .toList().contains(proposedName);
        }
        
        Object[] siblings = cp.getChildren(parent);
        return Arrays.stream(siblings)
                .map(i -> ((ColorableItem)i).getAlias())
                .toList()
                .contains(proposedName);
    }

    /**
     * Checks if the proposed name matches any sibling's name.
     */
    private static boolean isNameTakenAtLevel(BaseConnectionTreeViewer viewer, ColorableItem item, String proposedName) {
        ColorableItem parent = item.getParentItem();
        TreeContentProvider cp = (TreeContentProvider) viewer.getContentProvider();

        return Arrays.stream(cp.getChildren(parent))
                .map(i -> ((ColorableItem)i).getName())
                .toList()
                .contains(proposedName);
    }
}
