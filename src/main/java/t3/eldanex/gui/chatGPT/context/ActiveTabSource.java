package t3.eldanex.gui.chatGPT.context;

import java.util.function.Consumer;

import t3.mcp.tabs.GeneratedTarget;

/** The active workspace tab and its changes. */
interface ActiveTabSource {

	/** The active tab now, or {@code null}. */
	GeneratedTarget current();

	/** Calls the listener on the UI thread whenever the active tab changes, until the owner is disposed. */
	void subscribe(Consumer<GeneratedTarget> listener);
}
