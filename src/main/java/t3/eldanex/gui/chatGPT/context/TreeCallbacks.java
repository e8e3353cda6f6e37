package t3.eldanex.gui.chatGPT.context;

import java.util.function.Consumer;

import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.widgets.TreeItem;

/**
 * What the row controls of the mention popup's tree report to the popup: key presses, a toggled
 * node, a selected row and the end of a row rebuild.
 */
record TreeCallbacks(Consumer<KeyEvent> keyPressHandler, Consumer<MentionTreeRow> nodeCheckedHandler,
		Consumer<TreeItem> rowSelectHandler, Runnable afterRefresh) {

	Consumer<KeyEvent> getKeyPressHandler() {
		return keyPressHandler;
	}

	/**
	 * These accessors return components under other names: itemSelectionHandler is
	 * rowSelectHandler, and nodeSelectionHandler is nodeCheckedHandler.
	 */
	Consumer<TreeItem> itemSelectionHandler() {
		return rowSelectHandler;
	}

	Consumer<MentionTreeRow> nodeSelectionHandler() {
		return nodeCheckedHandler;
	}
}
