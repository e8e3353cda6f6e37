package t3.eldanex.gui.chatGPT.context;

import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

import eldanex.gui.chatGPT.AiHelperUtils;
import app.utils.PlatformUtils;
import t3.utils.swt.GridLayoutBuilder;

/** Panel widget for composing and submitting prompts inside the chatGPT tabs. */
class AiHelpPromptComposite extends PromptComposite
{
	/**
	 * The owning session; isSendAllowed reads its chat service on every call.
	 */
	final AiHelpComposite session;

	/**
	 * Creates chat panel instance.
	 *
	 * @param helperSession session owner providing the chat service.
	 * @param panel Parent composite.
	 * @param onSubmit Callback executed on submit.
	 * @param onChange Callback passed to the base panel.
	 * @param onRefresh Callback passed to the base panel.
	 */
	AiHelpPromptComposite(
		AiHelpComposite helperSession,
		Composite panel,
		Runnable onSubmit,
		Runnable onChange,
		Runnable onRefresh)
	{
		super(panel, onSubmit, onChange, onRefresh);
		// Assigned only after super returns, so any call from the base constructor into
		// isSendAllowed would find session still null.
		session = helperSession;
	}

	/**
	 * Send allowed.
	 *
	 * <p>Returns true when the chat service is ready and AI is available.
	 *
	 * @return the resulting boolean.
	 */
	@Override
	public boolean isSendAllowed()
	{
		// Both checks run on every call, so the send state follows the service and AI availability
		// as they change.
		boolean ready = session.chatService.isReady();
		boolean aiAvailable = AiHelperUtils.isAiAvailable();
		return ready && aiAvailable;
	}

	/**
	 * Outer Layout
	 * @return GridLayout
	 */
	@Override
	protected GridLayout createOuterLayout()
	{
		// The bottom padding is 0 on Mac and 5 elsewhere.
		int bottomMargin = PlatformUtils.isMac() ? 0 : 5;
		// One column, so the prompt panel's children stack vertically.
		return GridLayoutBuilder.create()
			.margins(0, 4)
			.padding(5, 5, 5, bottomMargin)
			.columns(1)
			.build();
	}
}
