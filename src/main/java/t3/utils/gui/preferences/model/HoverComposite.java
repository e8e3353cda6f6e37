package t3.utils.gui.preferences.model;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

/**
 * A composite that can be clicked as a whole: it shows the hand cursor while the mouse is over it.
 */
public class HoverComposite extends Composite {

    public HoverComposite(Composite parent, int style) {
        super(parent, style);
        // The cursor is the display's system cursor, so it must not be disposed with this
        // composite.
        setCursor(getDisplay().getSystemCursor(SWT.CURSOR_HAND));
    }
}
