/*
 * Highlights a SourceTargetRow while something is dragged over it. Entering saves its background
 * and applies the highlight colour; leaving restores it, resets the link label to the theme's link
 * colour and clears the highlighted flag.
 */
package app.eldanex.gui;

import java.util.function.Consumer;

import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Control;

import app.utils.ConsumerDropTarget;
import t3.utils.gui.ColorUtils;
import t3.utils.gui.theming.Theme;

class HighlightingDropTarget extends ConsumerDropTarget {

	private Color originalBackground;

	final SourceTargetRow target;

	HighlightingDropTarget(SourceTargetRow connectionTree, Control control, Consumer consumer) {
		super(control, consumer);
		target = connectionTree;
	}

	@Override
	public void dragEnter(DropTargetEvent event) {
		// originalBackground is captured only here, so dragLeave restores it correctly only after
		// a dragEnter.
		originalBackground = target.getBackground();
		target.setBackground(ColorUtils.highlightColor());
		target.highlighted = true;
	}

	@Override
	public void dragLeave(DropTargetEvent event) {
		super.dragLeave(event);
		target.setBackground(originalBackground);
		target.linkLabel.setForeground(Theme.getColor("links", ColorUtils.getColor(68, 128, 234)));
		target.highlighted = false;
	}
}
