package t3.utils.gui.wizard;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.jface.dialogs.DialogSettings;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.wizard.IWizard;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

/**
 * The application's wizard dialog. A {@link BaseWizard} gets its own area at the left of the
 * button bar and its Next label. The size and location may be set before the dialog opens.
 */
public class AppWizardDialog extends WizardDialog {

	/**
	 * The map is static, so remembered bounds last for the session. They are keyed by wizard class
	 * name.
	 */
	private static final Map<String, IDialogSettings> REMEMBERED = new HashMap<>();

	private final DialogBounds bounds;
	private final boolean initializeBounds;
	private Point size;
	private Point location;

	public AppWizardDialog(Shell parent, IWizard wizard) {
		this(parent, wizard, DialogBounds.NONE, true, false, true);
	}

	/**
	 * @param trim whether the dialog has the usual title bar buttons and can be resized
	 * @param grabInput whether the dialog blocks every window of the system, not only the application's
	 * @param initializeBounds whether the dialog computes its own size and location (false: the ones
	 *            set with {@link #setSize} and {@link #setLocation})
	 */
	public AppWizardDialog(Shell parent, IWizard wizard, DialogBounds bounds, boolean trim, boolean grabInput,
			boolean initializeBounds) {
		super(parent, wizard);
		this.bounds = bounds;
		this.initializeBounds = initializeBounds;
		// Without trim the dialog has a title and a border, but no close button, and it cannot be
		// resized.
		int style = trim ? SWT.DIALOG_TRIM | SWT.RESIZE : SWT.TITLE | SWT.BORDER;
		setShellStyle(style | (grabInput ? SWT.SYSTEM_MODAL : SWT.APPLICATION_MODAL));
	}

	public void setSize(int width, int height) {
		size = new Point(width, height);
		// Before the shell exists only the stored value counts. getInitialSize uses it only when
		// initializeBounds is false.
		if (getShell() != null && !getShell().isDisposed()) {
			getShell().setSize(size);
		}
	}

	public void setLocation(int x, int y) {
		location = new Point(x, y);
		if (getShell() != null && !getShell().isDisposed()) {
			getShell().setLocation(location);
		}
	}

	@Override
	protected Point getInitialSize() {
		// A size set with setSize is ignored while initializeBounds is true.
		return !initializeBounds && size != null ? size : super.getInitialSize();
	}

	@Override
	protected Point getInitialLocation(Point initialSize) {
		return !initializeBounds && location != null ? location : super.getInitialLocation(initialSize);
	}

	@Override
	protected IDialogSettings getDialogBoundsSettings() {
		if (bounds != DialogBounds.REMEMBERED) {
			// Null means JFace neither restores nor saves the bounds.
			return null;
		}
		// All dialogs showing the same wizard class share one entry.
		return REMEMBERED.computeIfAbsent(getWizard().getClass().getName(), DialogSettings::new);
	}

	@Override
	protected Control createButtonBar(Composite parent) {
		if (!(getWizard() instanceof BaseWizard wizard)) {
			return super.createButtonBar(parent);
		}
		Composite bar = new Composite(parent, SWT.NONE);
		// Two columns: the wizard's area takes the spare width and the standard buttons sit at the
		// right.
		GridLayout layout = new GridLayout(2, false);
		layout.marginWidth = layout.marginHeight = 0;
		bar.setLayout(layout);
		bar.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		Composite area = new Composite(bar, SWT.NONE);
		area.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		wizard.createButtonArea(area);
		Control buttons = super.createButtonBar(bar);
		// The Next button can exist only after the standard bar is made, and a single-page wizard
		// may have none.
		Button next = getButton(IDialogConstants.NEXT_ID);
		if (next != null) {
			next.setText(wizard.getNextLabel());
		}
		return buttons;
	}
}
