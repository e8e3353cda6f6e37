package app.utils;

import java.util.function.Consumer;

import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.dnd.DropTargetAdapter;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.widgets.Control;

/**
 * Makes a control a drop target for objects dragged inside the program (see
 * {@link ObjectTransfer}): a drop hands the dragged objects to the consumer. Text that names no
 * drag of the program is ignored.
 */
public class ConsumerDropTarget extends DropTargetAdapter {

	private final Consumer consumer;

	public ConsumerDropTarget(Control control, Consumer consumer) {
		this.consumer = consumer;
		DropTarget target = new DropTarget(control, DND.DROP_MOVE | DND.DROP_COPY | DND.DROP_DEFAULT);
		// Only text transfers are accepted; drop turns the text back into the dragged objects
		// through ObjectTransfer.
		target.setTransfer(new Transfer[] { TextTransfer.getInstance() });
		target.addDropListener(this);
	}

	@Override
	public void dragEnter(DropTargetEvent event) {
		// A plain drag with no modifier key is handled as a copy.
		if (event.detail == DND.DROP_DEFAULT) {
			event.detail = DND.DROP_COPY;
		}
	}

	@Override
	public void drop(DropTargetEvent event) {
		Object data = event.data instanceof String ? ObjectTransfer.get((String) event.data) : null;
		if (data == null) {
			// DROP_NONE tells the drag source that nothing was dropped, so it does not treat the
			// drag as a move.
			event.detail = DND.DROP_NONE;
			return;
		}
		consumer.accept(data);
	}
}
