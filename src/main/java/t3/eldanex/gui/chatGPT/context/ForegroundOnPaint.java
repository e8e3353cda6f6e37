package t3.eldanex.gui.chatGPT.context;

import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.widgets.Text;

import eldanex.gui.chatGPT.ModelSettings;

/** Paint handler that applies prompt foreground coloring once the widget is ready to paint. */
class ForegroundOnPaint implements PaintListener
{
	private boolean applied;

	final Text textWidget;
	
	final ChatTranscript owner;

	/**
	 * Creates foreground on paint instance.
	 *
	 * @param helperPanel Owning helper panel.
	 * @param text Text widget to color.
	 */
	ForegroundOnPaint(ChatTranscript helperPanel, Text text)
	{
		super();
		owner = helperPanel;
		textWidget = text;
		applied = false;
	}	
	
	/**
	 * Paint control.
	 *
	 * <p>Sets the prompt foreground color on the first paint.
	 *
	 * @param event Paint event.
	 */
	@Override
	public void paintControl(PaintEvent event)
	{
		// Applies color only once
		if (!applied)
		{
			// The color is set on the first paint because the widget is ready to paint by then;
			// later paints keep it.
			textWidget.setForeground(ModelSettings.PROMPT_FOREGROUND);
			applied = true;
		}		
	}
	
}
