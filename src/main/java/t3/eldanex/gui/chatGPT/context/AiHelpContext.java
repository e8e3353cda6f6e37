package t3.eldanex.gui.chatGPT.context;

import org.eclipse.swt.widgets.Composite;

/** What the context-lock section of the global AI Helper is placed in and works with. */
interface AiHelpContext {

	/** The composite the section's widget is created in. */
	Composite getParent();

	/** The attached context whose working tab follows the active tab. */
	AttachedTabSelection getContextModel();

	/** Where the active tab comes from. */
	ActiveTabSource getActiveTabSource();

	/** The action of the widget's remove button: drop the working tab. */
	Runnable getWidgetOptions();

	/** Refreshed whenever the working tab changes. */
	AttachedTabSelection getSelectionPanel();

	/** Runs after every change of the section's state. */
	Runnable getOnStateChanged();
}
