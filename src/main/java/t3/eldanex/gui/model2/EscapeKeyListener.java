/*
 * Clears the tree selection when Escape is pressed and notifies the owning panel with an empty
 * selection, since SWT's deselectAll sends no selection event of its own.
 */
package t3.eldanex.gui.model2;

import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.widgets.Tree;

class EscapeKeyListener extends KeyAdapter {
	
	final TransformPanel owner;
	final Tree tree;
	
	EscapeKeyListener(TransformPanel owner, Tree tree) {
		super();
		this.owner = owner;
		this.tree = tree;
	}

	@Override
	public void keyPressed(KeyEvent e) {
		if (e.keyCode == SWT.ESC) {
			tree.deselectAll();
			owner.handleSelection(new StructuredSelection());
		}
	}
}
