package t3.utils.table;

import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.MouseEvent;

/**
 * Input on the cells of a table: a double click on a cell, a key press, and the move of the
 * focused cell.
 */
public interface InputListener {

	/** A cell was double-clicked. */
	void onMouseDown(MouseEvent event);

	/**
	 * Called for every key pressed while the table has focus, whether or not a cell is focused.
	 */
	void keyPressed(KeyEvent event);

	/** The focused cell moved to another cell. */
	void onFocusChanged();
}
