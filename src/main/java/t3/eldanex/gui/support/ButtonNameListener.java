/*
 * Gives assistive tools the button's own text as its accessible name, and answers only for the
 * control itself, not for child IDs.
 */
package t3.eldanex.gui.support;

import org.eclipse.swt.accessibility.ACC;
import org.eclipse.swt.accessibility.AccessibleAdapter;
import org.eclipse.swt.accessibility.AccessibleEvent;

class ButtonNameListener extends AccessibleAdapter {

    final SupportButton button;

    ButtonNameListener(SupportButton supportButton) {
        button = supportButton;
    }

    public void getName(AccessibleEvent accessibleEvent) {
        if (accessibleEvent.childID == ACC.CHILDID_SELF) {
            accessibleEvent.result = button.text;
        }
    }
}
