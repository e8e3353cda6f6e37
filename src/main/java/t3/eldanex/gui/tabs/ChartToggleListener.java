package t3.eldanex.gui.tabs;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;

/**
 * Marks one chart as chosen or not in the charts dialog as its check box changes; the panel takes
 * the choice only on OK.
 */
class ChartToggleListener extends SelectionAdapter {
	final ServerStatusChartsDialog dialog;
	final ServerStatusChart chart;
	final Button button;

	ChartToggleListener(ServerStatusChartsDialog dialog, ServerStatusChart chart, Button button) {
		this.dialog = dialog;
		this.chart = chart;
		this.button = button;
	}

	@Override
	public void widgetSelected(SelectionEvent event) {
		// Copies the check box's current state rather than toggling, so repeated events cannot
		// drift apart from it.
		dialog.selectedCharts.set(chart.id, button.getSelection());
	}
}
