/*
 * Answers assistive-technology action queries for a SupportButton with a single action, and runs
 * the button's action when that action is invoked.
 */
package t3.eldanex.gui.support;

import org.eclipse.swt.accessibility.AccessibleActionAdapter;
import org.eclipse.swt.accessibility.AccessibleActionEvent;

/** Exposes the Send button's single "Press" action to assistive technologies. */
class SendButtonAccessibleAction extends AccessibleActionAdapter
{
    final SupportButton button;

    SendButtonAccessibleAction(SupportButton button)
    {
        this.button = button;
    }

    @Override
    public void getActionCount(AccessibleActionEvent e)
    {
        e.count = 1;
    }

    @Override
    public void getName(AccessibleActionEvent e)
    {
        // Pushbutton default action: "Press".
        e.result = "Press";
    }

    @Override
    public void doAction(AccessibleActionEvent e)
    {
        // A disposed or disabled button ignores the request and leaves the result unset.
        if (button.isDisposed() || !button.isEnabled()) return;
        button.action.run();
        // Set only after the action has run.
        e.result = "OK";
    }
}
