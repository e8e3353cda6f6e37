/*
 * Title holder for a prompt. It keeps a fixed main title, a replaceable short title used in tree
 * views, and a volatile subtitle that is appended after " - " in the full title.
 */
package t3.eldanex.gui.chatGPT.context;

import org.pmw.tinylog.Logger;

public final class PromptTitle {
	private final String mainTitle;
	private String shortTitle;
	private volatile String subtitle;
	
	public void setShortTitle(String title) {
		this.shortTitle = title;
	}
	public PromptTitle(String mainTitle, String subtitle) {
		this.mainTitle = mainTitle;
		this.shortTitle = mainTitle;
		this.subtitle = subtitle;
	}


	public synchronized void setSubtitle(String subtitle) {
		this.subtitle = subtitle;
	}

	/**
	 * Tree views get only the short title. Elsewhere the main title and subtitle are joined, so
	 * "Chat" and "model" give "Chat - model"; an empty or null subtitle gives just "Chat".
	 */
	public String getTitle(boolean isInTreeView) {
		if(isInTreeView) return shortTitle;
		return getFullTitle();
	}
	public String getFullTitle() {
		return buildFullTitle();
	}
	
private String buildFullTitle() {
	try {
		if (this.subtitle == null || this.subtitle.isEmpty()) 
			return mainTitle;
		return mainTitle + " - " + this.subtitle;
	} catch (Exception e) {
		Logger.error(e);
		return mainTitle;
	}
}

}
