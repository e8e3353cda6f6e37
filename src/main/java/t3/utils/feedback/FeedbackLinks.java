package t3.utils.feedback;

import app.utils.DocLinks;

/**
 * Builds the addresses of the feedback page the toolbar opens.
 */
public final class FeedbackLinks {

	/**
	 * Stateless singleton; every call asks DocLinks afresh.
	 */
	private static final FeedbackLinks INSTANCE = new FeedbackLinks();

	private FeedbackLinks() {
	}

	public static FeedbackLinks getInstance() {
		return INSTANCE;
	}

	public String getFeedbackUrl() {
		return DocLinks.FEEDBACK.getUrl();
	}
}
