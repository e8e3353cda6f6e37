package t3.utils.feedback;

import app.utils.DocLinks;

/**
 * Builds the addresses of the feedback page the toolbar opens.
 */
public final class MessageBuilder {

	private static final MessageBuilder INSTANCE = new MessageBuilder();

	private MessageBuilder() {
	}

	public static MessageBuilder getInstance() {
		return INSTANCE;
	}

	public String getFeedbackUrl() {
		return DocLinks.FEEDBACK.getUrl();
	}
}
