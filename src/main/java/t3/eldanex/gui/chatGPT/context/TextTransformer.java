package t3.eldanex.gui.chatGPT.context;

/** Port for model-backed text transformation used by editing flows. */
interface TextTransformer
{
	/**
	 * Transform.
	 *
	 * @param text Input text.
	 * @param action Action to apply.
	 * @param promptAddition Numeric option passed with the request.
	 * @return the resulting string.
	 * @throws Exception when transformation cannot be completed.
	 */
	String transform(String text, String action, int promptAddition) throws Exception;
}
