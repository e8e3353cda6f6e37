package t3.eldanex.gui.query;

/** A control whose button and keys run one action, which may change. */
class KeyHandlerHost {

	Runnable callback;

	KeyHandlerHost(Runnable callback) {
		this.callback = callback;
	}
}
