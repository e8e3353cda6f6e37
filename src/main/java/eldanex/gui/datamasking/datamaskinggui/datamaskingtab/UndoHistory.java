/*
 * Records snapshots in order, with a cursor counting how many lie on the undo side. undo steps the
 * cursor back and returns the snapshot it passes; redo returns the snapshot at the cursor and
 * steps forward; push discards everything from the cursor onward before appending. push, undo and
 * redo are synchronized and notify every listener with this history, while canUndo, canRedo and
 * addListener take no lock.
 */
package eldanex.gui.datamasking.datamaskinggui.datamaskingtab;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Consumer;

/** Tracks a sequence of states and provides undo/redo operations.
 * Listeners are notified after every change. */
public class UndoHistory {
	
	/**
	 * Once the list grows past this size the oldest entries are removed. The no-argument
	 * constructor uses Integer.MAX_VALUE.
	 */
	private final int maxSize;
	private final List history = new ArrayList<>();
	/**
	 * Number of snapshots before the cursor, kept between 0 and history.size().
	 */
	private int cursor = 0;
	private final List listeners = new ArrayList<>();
	
	public UndoHistory() {
		this(Integer.MAX_VALUE);
	}
	
	public UndoHistory(int size){
		maxSize = size;
	}
	
	public synchronized void push(Object snapshot){
		Objects.requireNonNull(snapshot);
		// Drop every entry from the cursor onwards before appending
		history.subList(cursor++, history.size()).clear();
		history.add(snapshot);
		// Example with maxSize 2: pushing A, B and C gives [A, B, C] with cursor 3, then A is
		// removed and the cursor drops to 2 so it stays aligned.
		while(history.size()>maxSize) {
			history.remove(0);
			cursor--;
		}
		notifyListeners();
	}
	
	public synchronized Optional undo(){
		if(!canUndo()) return Optional.empty();
		// Example: after pushing A and B the cursor is 2, so undo returns B and leaves 1, and a
		// second undo returns A.
		final Optional result = Optional.of(history.get(--cursor));
		notifyListeners();
		return result;
	}
	
	public synchronized Optional redo(){
		if(!canRedo()) return Optional.empty();
		// Returns the snapshot the last undo passed, so undo followed by redo yields the same
		// snapshot twice.
		final Optional result = Optional.of(history.get(cursor++));
		notifyListeners();
		return result;
	}
	
	public boolean canRedo(){
		return cursor<=history.size()-1;
	}
	
	public boolean canUndo(){
		return cursor>0;
	}

	public void addListener(Consumer callback) {
		Objects.requireNonNull(callback, "Callback cannot be null");
		listeners.add(callback);
	}
	
	private void notifyListeners() {
		// Called from synchronized methods after the change, so callbacks run on the caller's
		// thread while the lock is held.
		for(Consumer each: (List<Consumer>) listeners) each.accept(this);
	}
}
