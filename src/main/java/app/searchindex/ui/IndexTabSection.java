/*
 * Fixes the order and header text of the search index editor's sections, each pairing an icon with
 * a title and a one-line description.
 */
package app.searchindex.ui;

import t3.utils.gui.icons.IconKey;

/**
 * Sections of the search index editor. A section without a title has no header.
 */
enum IndexTabSection {

	/**
	 * All three values are null, so hasHeader returns false and every getter returns null for this
	 * section.
	 */
	NAME(null, null, null),
	AUTO_EMBED_FIELDS(IconKey.Document, "AutoEmbed fields", "Define one or more fields to embed as vectors"),
	ADVANCED_SETTINGS(IconKey.CogWheel, "Advanced settings", "Optional parameters for the embedding model"),
	FILTER_FIELDS(IconKey.FilterColor, "Filter fields", "Optionally index values to pre-filter your data."),
	INDEX_JSON(IconKey.Document, "Index definition (JSON)", "This is the generated index definition."),
	INDEX_JSON_PREVIEW(IconKey.Document, "Index definition (JSON)", "Read-only preview \u00b7"
			+ " Automatically updated"),
	JSON_EDITOR(null, null, null),
	INDEX_JSON_EDIT(IconKey.Document, "Index definition (JSON)", "Edit the definition. The server validates it when" +
			" you save."),
	RESULTS(IconKey.Table, "Results", "Documents returned by the search"),
	TEST_PIPELINE(IconKey.Document, "Advanced \u2014 Aggregation pipeline", "Edit and run the full aggregation " +
			"pipeline");

	private final IconKey icon;
	private final String title;
	private final String description;

	IndexTabSection(IconKey icon, String title, String description) {
		this.icon = icon;
		this.title = title;
		this.description = description;
	}

	IconKey getIcon() {
		return icon;
	}

	String getTitle() {
		return title;
	}

	String getDescription() {
		return description;
	}

	boolean hasHeader() {
		return title != null;
	}
}
