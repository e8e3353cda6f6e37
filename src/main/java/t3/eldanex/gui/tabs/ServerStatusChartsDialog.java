/*
 * Dialog with one checkbox and description per chart of a ServerStatusPanel. It keeps the working
 * choice in a BitSet, seeded from the panel's selectedChartIds. Select All and Select None update
 * both the checkboxes and the bits. OK rejects an empty choice; otherwise it copies the bits back
 * to the panel, saves the panel's state and applies the charts. Each checkbox is also given a
 * ChartToggleListener built from this dialog, its chart and its button.
 */
package t3.eldanex.gui.tabs;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

import t3.utils.gui.connection.AutoSizedDialog;
import t3.utils.gui.connection.MessageDialogs;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.GridLayoutBuilder;

class ServerStatusChartsDialog extends AutoSizedDialog {
	/**
	 * Bit positions are chart ids. Select All and OK only cover positions 0 to charts.size() - 1.
	 */
	BitSet selectedCharts;
	private List<Button> chartButtons;
	final ServerStatusPanel panel;

	ServerStatusChartsDialog(ServerStatusPanel panel, Shell parent) {
		super(parent);
		this.panel = panel;
		// The size is only an initial capacity; BitSet grows if a higher bit is set.
		selectedCharts = new BitSet(panel.charts.size());
		chartButtons = new ArrayList<>();
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite content = (Composite) super.createDialogArea(parent);
		content.setLayout(GridLayoutBuilder.createForDialog().build());
		content.setLayoutData(GridDataBuilder.createDefault().grab(true, true).size(580, 500).build());

		content.getShell().setText("Select Server Status Charts");

		for (ServerStatusChart chart : panel.charts) {
			// This local name hides the field, which is why the field is reached below as
			// this.panel.
			Composite panel = new Composite(content, SWT.NONE);
			panel.setLayout(GridLayoutBuilder.createForRow().margins(0, 0, 0, 3).build());
			panel.setLayoutData(GridDataBuilder.createDefault().grab(true, false).build());

			Button button = new Button(panel, SWT.CHECK);
			button.setLayoutData(GridDataBuilder.create().grab(true, false).build());
			button.setText(chart.title);
			button.addSelectionListener(new ChartToggleListener(this, chart, button));

			Label desc = new Label(panel, SWT.WRAP);
			desc.setLayoutData(GridDataBuilder.createDefault().grab(true, false).indent(16, 0).build());
			desc.setText(chart.description);

			// Each checkbox and its bit start from the panel's current selection.
			boolean checked = this.panel.selectedChartIds.contains(chart.id);
			button.setSelection(checked);
			selectedCharts.set(chart.id, checked);
			chartButtons.add(button);
		}

		content.pack();

		return content;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		parent.setLayoutData(GridDataBuilder.createDefault().align(SWT.FILL, SWT.CENTER).grab(true, false).build());

		createButton(parent, IDialogConstants.SELECT_ALL_ID, "Select All", false);
		createButton(parent, IDialogConstants.DESELECT_ALL_ID, "Select None", false);

		// A plain Label does not add a column to the button bar, unlike JFace createButton, so the
		// count is raised by hand. With unequal widths the spacer takes the spare room and pushes
		// the base OK/Cancel buttons to the right.
		Label spacer = new Label(parent, SWT.NONE);
		spacer.setLayoutData(GridDataBuilder.createDefault().align(SWT.FILL, SWT.CENTER).grab(true, false).build());

		GridLayout layout = (GridLayout) parent.getLayout();
		layout.numColumns++;
		layout.makeColumnsEqualWidth = false;

		super.createButtonsForButtonBar(parent);
	}

	@Override
	protected void buttonPressed(int buttonId) {
		// Sets bits 0 to charts.size() - 1. For 5 charts, bits 0 through 4 are set.
		if (buttonId == IDialogConstants.SELECT_ALL_ID) {
			for (Button button : chartButtons) {
				button.setSelection(true);
			}
			for (int i = 0; i < panel.charts.size(); i++) {
				selectedCharts.set(i);
			}
		} else if (buttonId == IDialogConstants.DESELECT_ALL_ID) {
			for (Button button : chartButtons) {
				button.setSelection(false);
			}
			selectedCharts.clear();
		}

		// The base Dialog acts only on OK and Cancel ids, so Select All and Select None leave the
		// dialog open.
		super.buttonPressed(buttonId);
	}

	@Override
	protected void okPressed() {
		// An empty choice shows an error and returns before super.okPressed, so the dialog stays
		// open.
		if (selectedCharts.cardinality() == 0) {
			MessageDialogs.showErrorDialog(getShell(), "Invalid Selection", "At least one chart must be selected.");
			return;
		}

		// Rebuilds the list in ascending id order, then saves the state before the charts are
		// applied.
		panel.selectedChartIds.clear();
		for (int i = 0; i < panel.charts.size(); i++) {
			if (selectedCharts.get(i)) {
				panel.selectedChartIds.add(i);
			}
		}
		panel.saveState();

		panel.applyCharts();

		super.okPressed();
	}
}
