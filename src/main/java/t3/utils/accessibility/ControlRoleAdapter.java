/*
 * Reports the control itself as a push button to accessibility clients; role queries for children
 * keep their default.
 */
package t3.utils.accessibility;

import org.eclipse.swt.accessibility.ACC;
import org.eclipse.swt.accessibility.AccessibleControlAdapter;
import org.eclipse.swt.accessibility.AccessibleControlEvent;

class ControlRoleAdapter extends AccessibleControlAdapter {
    @Override
    public void getRole(AccessibleControlEvent e) {
        if (e.childID == -1){
            e.detail = ACC.ROLE_PUSHBUTTON;
        }
    }
}
