/*
 * Forwards a row checkbox click to the parent's item and node handlers, in that order, then
 * redraws the box from the parent's check filter.
 */
package t3.eldanex.gui.chatGPT.context;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.TreeItem;

/** Handles a click on a single tree row's checkbox. */
class TreeCheckListener extends SelectionAdapter {

	final TreeItem item;
	final MentionTreeRow node;
	final Button checkBox;
	final TreeRowControls parent;

	TreeCheckListener(TreeRowControls parent, TreeItem item, MentionTreeRow node, Button checkBox) {
		this.parent = parent;
		this.item = item;
		this.node = node;
		this.checkBox = checkBox;
	}

	@Override
	public void widgetSelected(SelectionEvent event) {
		parent.callbacks.itemSelectionHandler().accept(item);
		parent.callbacks.nodeSelectionHandler().accept(node);
		// Resets the box from checkFilter after both handlers run, so it shows the state the
		// handlers left rather than the raw click; if they changed nothing, the click is undone.
		checkBox.setSelection(parent.checkFilter.test(node.getId()));
	}

}
