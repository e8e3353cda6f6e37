package app.eldanex.gui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

import t3.eldanex.gui.querybuilder.ActivatableWidget;

class ToolSelectionListener extends SelectionAdapter {

	final ShellMenuBar owner;

	ToolSelectionListener(ShellMenuBar owner) {
		this.owner = owner;
	}

	@Override
	public void widgetSelected(SelectionEvent e) {
		// An ActivatableTool tab wins over an ActivatableWidget tab. Both are looked up, but at
		// most one is acted on: the collection tab shows or hides its Visual Query Builder.
		ActivatableTool cw = owner.appWindow.getTabOf(owner.connection, ActivatableTool.class);
		ActivatableWidget w = owner.appWindow.getTabOf(owner.connection, ActivatableWidget.class);
		if (cw != null) {
			cw.toggleVisualQuery();
		} else if (w != null) {
			w.activate();
		}
	}

}
