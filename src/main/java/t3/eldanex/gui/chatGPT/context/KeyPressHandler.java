package t3.eldanex.gui.chatGPT.context;

import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;

/** Listener that forwards keyboard events to the prompt panel. */
class KeyPressHandler extends KeyAdapter
{
	final PromptComposite panel;
	
	/**
	 * Creates key press handler instance.
	 *
	 * @param panel Panel that handles the key events.
	 */
	KeyPressHandler(PromptComposite panel)
	{
		super();
		this.panel = panel;
	}
	
	/**
	 * Key pressed.
	 *
	 * <p>Forwards the event to the panel.
	 *
	 * @param event Key event.
	 */
	@Override
	public void keyPressed(KeyEvent event)
	{
		// All key handling lives in the panel; this listener only forwards, so no key is filtered
		// here.
		panel.onKeyPressed(event);
	}
}
