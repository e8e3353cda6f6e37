package t3.eldanex.gui.chatGPT.context;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/** Adapter that runs or cancels the currently active AI action. */
class SelectionActionAdapter extends SelectionAdapter
{
	final ChatInputPanel selection;
	
	/**
	 * Creates selection action adapter instance.
	 *
	 * @param selection Panel whose state and callbacks drive this adapter.
	 */
	SelectionActionAdapter(ChatInputPanel selection)
	{
		super();
		this.selection = selection;
	}		
	
	/**
	 * Widget selected.
	 *
	 * <p>Runs the cancel callback while busy, otherwise the submit callback.
	 *
	 * @param event Selection event.
	 */
	@Override
	public void widgetSelected(SelectionEvent event)
	{
		// The busy flag is read at click time, so one button serves as both submit and cancel; the
		// callback used follows the panel state at that moment.
		if (selection.busy)
		{
			selection.onCancel.run();
		}
		else
		{
			selection.onSubmit.run();
		}
	}

}
