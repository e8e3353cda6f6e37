package t3.eldanex.gui.query;

/** A widget whose selection runs one action, which may change. */
class SelectionOwner {

	Runnable callback;

	SelectionOwner(Runnable callback) {
		this.callback = callback;
	}
}
