package app.utils;

import java.util.Collection;
import java.util.function.Supplier;

import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.TextTransfer;

/**
 * Drag source listener whose drag carries the objects the supplier gives: they are kept in
 * {@link ObjectTransfer} under the transfer name, and the name is what the drag sends as text.
 * A drag with nothing to carry does not start.
 */
public class DragSourceAdapter extends org.eclipse.swt.dnd.DragSourceAdapter {

	private final String transferName;
	private final Supplier<?> dataSupplier;

	public DragSourceAdapter(String transferName, Supplier<?> dataSupplier) {
		this.transferName = transferName;
		this.dataSupplier = dataSupplier;
	}

	@Override
	public void dragStart(DragSourceEvent event) {
		Object data = dataSupplier.get();
		// The drag is refused for null and for an empty collection; any other value, an empty
		// array included, lets it start.
		event.doit = data != null && !(data instanceof Collection && ((Collection<?>) data).isEmpty());
	}

	@Override
	public void dragSetData(DragSourceEvent event) {
		// The supplier is asked again here, so what is kept is what it gives now, not what it gave
		// at drag start.
		ObjectTransfer.put(transferName, dataSupplier.get());
		// A null data type also gets the name as text.
		if (event.dataType == null || TextTransfer.getInstance().isSupportedType(event.dataType)) {
			event.data = transferName;
		}
	}

	@Override
	public void dragFinished(DragSourceEvent event) {
		// Runs however the drag ends, so nothing stays kept under the name.
		ObjectTransfer.clear(transferName);
	}
}
