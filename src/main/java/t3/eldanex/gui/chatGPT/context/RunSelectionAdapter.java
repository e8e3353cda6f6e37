package t3.eldanex.gui.chatGPT.context;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/** Listener that runs the panel's submit callback on selection. */
class RunSelectionAdapter extends SelectionAdapter
{
	final PromptComposite panel;
	
	/**
	 * Creates run selection adapter instance.
	 *
	 * @param panel Panel whose submit callback is run.
	 */
	RunSelectionAdapter(PromptComposite panel)
	{
		super();
		this.panel = panel;
	}
	
	/**
	 * Widget selected.
	 *
	 * <p>Runs the submit callback.
	 *
	 * @param event Selection event.
	 */
	@Override
	public void widgetSelected(SelectionEvent event)
	{
		// Runs the submit callback on every selection; unlike the input panel button, it has no
		// cancel path.
		panel.onSubmit.run();
	}
}
