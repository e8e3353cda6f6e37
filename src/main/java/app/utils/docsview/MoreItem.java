package app.utils.docsview;

import com.google.common.base.Preconditions;

import t3.utils.settings.ViewModel;
import t3.utils.document.DocumentNode;

/**
 * DTO + page size calculation for more item handling in {@link DocsTreeView}.
 */
public class MoreItem {

	private final DocumentNode document;

	private int pageSize;

	private DocumentNode resumeAt;

	/**
	 * @param document the parent place holder node
	 */
	public MoreItem(DocumentNode document) {
		Preconditions.checkNotNull(document);

		this.document = document;
		var initialPageSize = ViewModel.instance().pageSize();
		// A configured page size of -1 means the page holds all children.
		if (initialPageSize == -1) {
			pageSize = document.getChildCount();
		} else {
			pageSize = initialPageSize;
		}

		// default to 100, in case initial value was not setup
		if (pageSize <= 0) {
			pageSize = 100;
		}
	}

	/**
	 * Increases the internal page size by the configured page size, but at least
	 * by one.
	 */
	public void growPageSize() {
		// If the configured page size is zero or negative, the page still grows by one.
		pageSize = Math.max(pageSize + 1, pageSize + ViewModel.instance().pageSize());
	}

	/**
	 * Computes the remaining nodes outside the page.
	 */
	public int getRemaining() {
		// Zero whenever the effective page size already covers all children.
		return Math.max(0, document.getChildCount() - getEffectivePageSize());
	}

	/**
	 * Returns the parent node for the current place holder.
	 */
	public DocumentNode getDocument() {
		return document;
	}

	/**
	 * Calculates and returns the allowed number of items that should be shown. If
	 * the children outside the page would be less than 30% of the internal page
	 * size, the children count is used.
	 *
	 * @return page size
	 */
	public int getEffectivePageSize() {
		// in case the remaining elements would be less than 30% of the page,
		// just show all of them
		if (pageSize * 1.3 > document.getChildCount()) {
			return document.getChildCount();
		}
		return pageSize;
	}

	public DocumentNode getResumeAt() {
		return resumeAt;
	}

	public void setResumeAt(DocumentNode resumeAt) {
		this.resumeAt = resumeAt;
	}
}
