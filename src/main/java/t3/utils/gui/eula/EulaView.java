package t3.utils.gui.eula;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

/**
 * Shows the end user license agreement text in a scrolling read-only field.
 */
public final class EulaView {

	private static final EulaView INSTANCE = new EulaView();

	private EulaView() {
	}

	public static EulaView getInstance() {
		return INSTANCE;
	}

	/**
	 * Adds the text field to the parent (a grid layout).
	 */
	public Text createContent(Composite parent) {
		// The parent must use a GridLayout, since the field takes GridData.
		Text text = new Text(parent, SWT.BORDER | SWT.MULTI | SWT.WRAP | SWT.V_SCROLL | SWT.READ_ONLY);
		String eula = EulaRegistry.getInstance().getText();
		// A placeholder instead of an empty field when the text could not be read.
		text.setText(eula.isEmpty() ? "The license agreement text is not available." : eula);
		GridData data = new GridData(SWT.FILL, SWT.FILL, true, true);
		// Initial size only; the field fills and grows with the parent.
		data.heightHint = 180;
		data.widthHint = 560;
		text.setLayoutData(data);
		return text;
	}
}
