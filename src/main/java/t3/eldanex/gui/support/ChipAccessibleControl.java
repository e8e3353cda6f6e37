/*
 * Supplies the accessible role for a SupportChip, so screen readers announce the chip itself as a
 * list item.
 */
package t3.eldanex.gui.support;

import org.eclipse.swt.accessibility.ACC;
import org.eclipse.swt.accessibility.AccessibleControlAdapter;
import org.eclipse.swt.accessibility.AccessibleControlEvent;

/** Reports the chip's accessible role as a list item. */
class ChipAccessibleControl extends AccessibleControlAdapter
{
    final SupportChip chip;

    ChipAccessibleControl(SupportChip chip)
    {
        this.chip = chip;
    }

    @Override
    public void getRole(AccessibleControlEvent e)
    {
        // Only a query about the chip itself gets a role; queries for other child ids leave the
        // detail untouched.
        if (e.childID == ACC.CHILDID_SELF) e.detail = ACC.ROLE_LISTITEM;
    }
}
