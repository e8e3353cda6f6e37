/*
 * Shows only the stored container's section in the host dialog on each selection, then refreshes
 * that same container's layout; the event's own details are ignored.
 */
package t3.eldanex.gui.chatGPT.context;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Composite;

class ContainerRefreshListener extends SelectionAdapter {

final Composite container;
final EditSourceFieldsDialog host;

ContainerRefreshListener(
		final EditSourceFieldsDialog host,
		final Composite container
) {
	this.host = host;
	this.container = container;
}

@Override
public void widgetSelected(SelectionEvent e) {
	host.showOnlySection(container);
	host.refreshLayout(container);
}
}
