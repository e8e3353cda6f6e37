/*
 * Reports the custom-drawn button to assistive tools as a push button, so the canvas is announced
 * like a native button; only queries for the control itself get the role.
 */
package t3.eldanex.gui.support;

import org.eclipse.swt.accessibility.ACC;
import org.eclipse.swt.accessibility.AccessibleControlAdapter;
import org.eclipse.swt.accessibility.AccessibleControlEvent;

class ButtonRoleListener extends AccessibleControlAdapter {

    final SupportButton button;

    ButtonRoleListener(SupportButton supportButton) {
        button = supportButton;
    }

    public void getRole(AccessibleControlEvent accessibleControlEvent) {
        if (accessibleControlEvent.childID == ACC.CHILDID_SELF) {
            accessibleControlEvent.detail = ACC.ROLE_PUSHBUTTON;
        }
    }
}
