package t3.utils.gui.panels;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Link;

import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.GridLayoutBuilder;

/**
 * A message that ends in a "contact support" link, which opens the support page.
 */
class LinkOwner extends Composite {

    LinkOwner(Composite parent, String message) {
        super(parent, SWT.NONE);
        setLayout(GridLayoutBuilder.create().margins(0, 0).build());
        Link link = new Link(this, SWT.WRAP);
        // The link has no href, so the selection event carries the text between the tags.
        link.setText(message + " <a>Contact support</a>");
        link.setLayoutData(GridDataBuilder.create().grab(true, false).build());
        link.addSelectionListener(new ContactSupportListener(this));
    }
}
