package t3.utils.gui;

import java.util.function.Consumer;

import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

/**
 * An icon beside a bold title and a content area that the caller fills.
 */
public class InfoPanel extends Composite {

	/**
	 * @param bordered whether the panel has a border
	 * @param content fills the content area (a one-column grid) below the title
	 */
	public InfoPanel(Composite parent, Image icon, String title, boolean bordered, Consumer<Composite> content) {
		super(parent, bordered ? SWT.BORDER : SWT.NONE);
		setLayout(new GridLayout(2, false));
		// The panel sets its own GridData, so its parent needs a GridLayout; it stays centred at
		// its preferred size.
		setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false));

		Label iconLabel = new Label(this, SWT.NONE);
		iconLabel.setImage(icon);
		// The icon spans two rows, so the title and the content area both sit to its right.
		iconLabel.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false, 1, 2));

		Label titleLabel = new Label(this, SWT.WRAP);
		titleLabel.setText(title);
		titleLabel.setFont(JFaceResources.getFontRegistry().getBold(JFaceResources.DEFAULT_FONT));
		titleLabel.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));

		Composite body = new Composite(this, SWT.NONE);
		GridLayout bodyLayout = new GridLayout(1, false);
		// No side margin, so the content lines up with the title's left edge.
		bodyLayout.marginWidth = 0;
		body.setLayout(bodyLayout);
		body.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		// content runs inside the constructor, before the panel is first laid out.
		content.accept(body);
	}
}
