package app.utils.docsview;

import t3.utils.settings.view.AiViewType;

/**
 * A view a documents panel can switch to: how to show it, how the view combo names it and how the
 * default view setting stores it.
 */
enum DocsViewOption {
	TREE(DocumentsViewType.TREE, AiViewType.TREE_VIEW),
	TABLE(DocumentsViewType.TABLE, AiViewType.TABLE_VIEW),
	JSON(DocumentsViewType.JSON, AiViewType.JSON_VIEW);

	private final DocumentsViewType comboView;
	private final AiViewType persistedType;

	DocsViewOption(DocumentsViewType comboView, AiViewType persistedType) {
		this.comboView = comboView;
		this.persistedType = persistedType;
	}

	/**
	 * Compares by identity with the pane's active type, so a null active type matches no option.
	 */
	boolean isShowing(DocsView pane) {
		return pane.getActiveViewType() == comboView;
	}

	void show(DocsView pane) {
		// Any constant other than TREE and TABLE takes the default branch and shows the JSON view.
		switch (this) {
		case TREE:
			pane.showTree();
			break;
		case TABLE:
			pane.showTable();
			break;
		default:
			pane.showJson();
			break;
		}
	}

	DocumentsViewType comboView() {
		return comboView;
	}

	AiViewType persistedType() {
		return persistedType;
	}
}
