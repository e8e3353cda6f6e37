package t3.eldanex.gui.chatGPT.context;

import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Predicate;

import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;

/**
 * What the mention popup needs from the chat input: the editor it belongs to, the control it is
 * placed above, and the callbacks for toggling an item, closing, filtering and clearing.
 */
record ContextHost(Text editor, Control anchor, Consumer<ContextItem> toggleHandler,
		Predicate<ContextItem> attachedPredicate, BooleanSupplier limitReached, BooleanSupplier ownerActive,
		Runnable onClose, Consumer<String> onFilterChanged, Runnable onClearAll) {

	/**
	 * Each getter returns its component. ownerActive has only its record accessor.
	 */
	Text getEditor() {
		return editor;
	}

	Control getAnchor() {
		return anchor;
	}

	Consumer<ContextItem> getToggleHandler() {
		return toggleHandler;
	}

	/**
	 * The test for whether an item is already attached.
	 */
	Predicate<ContextItem> getAttachedPredicate() {
		return attachedPredicate;
	}

	BooleanSupplier getLimitReached() {
		return limitReached;
	}

	Runnable getOnClose() {
		return onClose;
	}

	Consumer<String> getOnFilterChanged() {
		return onFilterChanged;
	}

	Runnable getOnClearAll() {
		return onClearAll;
	}
}
