package t3.eldanex.gui.model2.dialogs;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Spinner;

import t3.eldanex.gui.model2.ExecutionMode;
import t3.eldanex.gui.model2.QueryOptions;
import t3.utils.gui.wizard.BaseWizard;

/**
 * Asks how a reschema unit scans its source to learn the source's fields: which documents (see
 * {@link ExecutionMode}) and how many. The options given are changed on Finish and returned by
 * {@link #getUnit()}.
 */
public class ReschemaUnitDialog extends BaseWizard {

	private final String title;
	private final boolean existingUnit;
	private final boolean chooseMode;
	private final boolean chooseCount;
	/**
	 * Changed in place on Finish only; Cancel leaves the options as they were.
	 */
	private final QueryOptions options;
	private final List<Button> modeButtons = new ArrayList<>();
	private Spinner count;

	/**
	 * @param existingUnit the options of a unit already there are edited (else a new unit's)
	 * @param chooseMode whether the scan mode can be chosen
	 * @param chooseCount whether the number of documents can be chosen
	 */
	public ReschemaUnitDialog(String title, boolean existingUnit, boolean chooseMode, boolean chooseCount, QueryOptions options) {
		this.title = title;
		this.existingUnit = existingUnit;
		this.chooseMode = chooseMode;
		this.chooseCount = chooseCount;
		this.options = options;
		setWindowTitle(title);
	}

	@Override
	public void addPages() {
		addPage(new WizardPage("scan", title, null) {
			@Override
			public void createControl(Composite parent) {
				Composite area = new Composite(parent, SWT.NONE);
				area.setLayout(new GridLayout(2, false));
				setDescription(existingUnit ? "Change how the source of the unit is scanned."
						: "Choose how the source collection is scanned to find its fields.");
				for (ExecutionMode mode : ExecutionMode.values()) {
					Button button = new Button(area, SWT.RADIO);
					button.setText(mode.getDescription());
					button.setData(mode);
					// The radio for the current mode starts selected.
					button.setSelection(mode == options.getScanMode());
					// A disabled radio still shows the current mode and is still read on Finish,
					// so the mode stays unchanged.
					button.setEnabled(chooseMode);
					button.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
					modeButtons.add(button);
				}
				new Label(area, SWT.NONE).setText("N (documents to scan):");
				count = new Spinner(area, SWT.BORDER);
				// At least 1 document, in steps of 100 (pages of 1000), with no decimal places.
				count.setValues(options.getNumDocsToScan(), 1, Integer.MAX_VALUE, 0, 100, 1000);
				count.setEnabled(chooseCount);
				setControl(area);
			}
		});
	}

	@Override
	public boolean performFinish() {
		for (Button button : modeButtons) {
			if (button.getSelection()) {
				// Only the selected radio is applied. With none selected, the old mode stays.
				options.setScanMode((ExecutionMode) button.getData());
			}
		}
		// Written even when the count cannot be chosen, in which case it is the value the spinner
		// was given.
		options.setNumDocsToScan(count.getSelection());
		return true;
	}

	/** The scan options of the unit. */
	public QueryOptions getUnit() {
		return options;
	}
}
