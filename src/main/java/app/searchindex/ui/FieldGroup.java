/*
 * Groups search fields for display by their type, each group with its own title.
 */
package app.searchindex.ui;

import app.vectorsearch.SearchField;

enum FieldGroup {

	VECTOR,
	FILTER,
	OTHER;

	String getTitle() {
		return switch (this) {
			case VECTOR -> "Vector fields";
			case FILTER -> "Filter fields";
			case OTHER -> "Other fields";
		};
	}

	static FieldGroup of(SearchField field) {
		// String.valueOf turns a null type into "null", which falls through to OTHER.
		return switch (String.valueOf(field.getType())) {
			case "vector", "autoEmbed" -> VECTOR;
			case "filter" -> FILTER;
			default -> OTHER;
		};
	}
}
