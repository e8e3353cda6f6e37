/*
 * Checks that StateManager saves SWT composites and builds them back in a later session; each
 * StateManager.load(file) starts a new session from that file. Note is a minimal Restorable
 * composite holding one Text. NoteState is its CompositeBase, which rebuilds a Note through
 * createRestorable. The order needed is load, register each Note, saveState, then load again and
 * call Restorable.restore. The tests show that a saved state is restored once per session, that a
 * state no session rebuilds is carried into the next save, and that a rebuilt note that is
 * disposed and stored again is dropped.
 */
package t3.utils.state;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StateManagerTest {

	static final class NoteState extends CompositeBase {
		NoteState() {
		}

		@SuppressWarnings("rawtypes")
		NoteState(Map map) {
			super(map);
		}

		@Override
		public String getType() {
			return "Note";
		}

		@Override
		public Restorable createRestorable(CompositeKind kind) {
			// This is how a saved state turns back into a widget; the kind carries the parent to
			// build it under.
			return new Note(this, kind);
		}
	}

	static final class Note extends Composite implements Restorable {
		final Text text;

		Note(Composite parent) {
			super(parent, SWT.NONE);
			text = new Text(this, SWT.SINGLE);
		}

		Note(NoteState state, CompositeKind kind) {
			// The parent is read from the CompositeKind under "parent", the key every restore call
			// in these tests passes.
			this((Composite) kind.get("parent"));
			text.setText((String) state.get("text"));
		}

		@Override
		public CompositeBase getState() {
			NoteState state = new NoteState();
			state.put("text", text.getText());
			// unmodifiable JDK collections, as several tabs keep in their states
			state.put("history", List.of(text.getText()));
			return state;
		}
	}

	@Test
	void savedCompositeIsBuiltBackInTheNextSession(@TempDir Path dir) {
		Shell shell = new Shell(Display.getDefault());
		try {
			Path file = dir.resolve("state");
			// Starts a session backed by a file that does not exist yet.
			StateManager.load(file);
			Note note = new Note(shell);
			note.text.setText("find({status: 'A'})");
			// A note is only written by saveState once it has been registered.
			note.registerRestorable();
			StateManager.getInstance().saveState();

			StateManager.load(file);
			// Finds the saved state by widget class and rebuilds the note under the given parent.
			Note restored = Restorable.restore(Note.class, new CompositeKind("parent", shell));
			assertNotNull(restored);
			assertEquals("find({status: 'A'})", restored.text.getText());
			assertEquals(shell, restored.getParent());
			// The first restore uses the state up, so a second one in the same session gives null.
			assertNull(Restorable.restore(Note.class, new CompositeKind("parent", shell)));
		} finally {
			shell.dispose();
		}
	}

	@Test
	void stateNotBuiltBackIsKeptButAClosedOneIsNot(@TempDir Path dir) {
		Shell shell = new Shell(Display.getDefault());
		try {
			Path file = dir.resolve("state");
			StateManager.load(file);
			Note kept = new Note(shell);
			kept.text.setText("find({qty: 5})");
			kept.registerRestorable();
			Note closed = new Note(shell);
			closed.text.setText("find({qty: 9})");
			closed.registerRestorable();
			// The keys are taken while the notes are registered, so later sessions can look their
			// states up directly.
			String keptKey = StateManager.getInstance().getDescriptor(kept).getKey();
			String closedKey = StateManager.getInstance().getDescriptor(closed).getKey();
			StateManager.getInstance().saveState();
			// the session ends: its notes are forgotten
			for (Note note : List.of(kept, closed)) {
				note.dispose();
				note.storeState();
			}

			// the next session opens one note again and closes it; the other is not opened
			StateManager.load(file);
			// Passing a looked-up state rebuilds that particular note rather than any saved Note.
			Note reopened = Restorable.restore(Note.class, CompositeRegistry.getInstance().lookup(closedKey),
					new CompositeKind("parent", shell));
			reopened.dispose();
			// Disposing the rebuilt note and storing its state drops it, which the last session
			// checks.
			reopened.storeState();
			StateManager.getInstance().saveState();

			StateManager.load(file);
			// The kept note was never rebuilt in the middle session, yet its state survived that
			// session's save.
			CompositeBase state = CompositeRegistry.getInstance().lookup(keptKey);
			assertNotNull(state);
			assertEquals("find({qty: 5})", state.get("text"));
			assertNull(CompositeRegistry.getInstance().lookup(closedKey));
		} finally {
			shell.dispose();
		}
	}
}
