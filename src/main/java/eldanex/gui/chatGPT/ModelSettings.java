package eldanex.gui.chatGPT;

import org.eclipse.swt.graphics.Color;

import t3.utils.settings.ai.AiConfig;

/**
 * Colours of the AI helper's views, and whether the helper is set up to answer.
 */
public final class ModelSettings {

	/** Inline code in answers. */
	public static final Color FOREGROUND_COLOR = new Color(199, 37, 78);
	/**
	 * Background and border drawn behind inline code in answers.
	 */
	public static final Color BACKGROUND_COLOR = new Color(246, 246, 246);
	public static final Color BORDER_COLOR = new Color(218, 218, 218);
	/** The prompt being reviewed before it is sent. */
	public static final Color PROMPT_FOREGROUND = new Color(60, 60, 60);
	public static final Color PROMPT_BACKGROUND = new Color(250, 250, 250);
	/** Message bubbles of the transcript. */
	public static final Color MESSAGE_BACKGROUND = new Color(242, 245, 250);
	public static final Color MESSAGE_FOREGROUND = new Color(33, 33, 33);
	/** Rows of lists under the mouse, and otherwise. */
	public static final Color HOVER_BACKGROUND = new Color(229, 239, 255);
	/**
	 * Rows not under the mouse.
	 */
	public static final Color DEFAULT_BACKGROUND = new Color(255, 255, 255);
	public static final Color TEXT_FOREGROUND = new Color(33, 33, 33);

	private ModelSettings() {
	}

	/** True when the helper is switched on and the active provider has an API key. */
	public static boolean isConfigured() {
		AiConfig config = AiConfig.getInstance();
		// Both must hold: an enabled helper without a key, or a key with the helper off, counts as
		// not configured.
		return config.isAiHelperEnabled() && config.getApiKey().hasValue();
	}
}
