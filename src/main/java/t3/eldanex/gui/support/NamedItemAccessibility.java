/*
 * Gives assistive tools a chip's text as its accessible name and "Delete" as its keyboard
 * shortcut, answering only for the chip itself and not for child IDs.
 */
package t3.eldanex.gui.support;

import org.eclipse.swt.accessibility.ACC;
import org.eclipse.swt.accessibility.AccessibleAdapter;
import org.eclipse.swt.accessibility.AccessibleEvent;

class NamedItemAccessibility extends AccessibleAdapter {

    final SupportChip owner;

    NamedItemAccessibility(SupportChip supportChip) {
        owner = supportChip;
    }

    public void getName(AccessibleEvent accessibleEvent) {
        if (accessibleEvent.childID == ACC.CHILDID_SELF) {
            accessibleEvent.result = owner.text;
        }
    }

    public void getKeyboardShortcut(AccessibleEvent accessibleEvent) {
        if (accessibleEvent.childID == ACC.CHILDID_SELF) {
            accessibleEvent.result = "Delete";
        }
    }
}
