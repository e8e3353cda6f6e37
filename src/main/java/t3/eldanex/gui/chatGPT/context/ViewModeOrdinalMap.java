/*
 * Maps each listed TabKind ordinal to a case number from 1 to 5 for switching over tab kinds; any
 * kind not listed keeps 0.
 */
package t3.eldanex.gui.chatGPT.context;

import t3.mcp.tabs.TabKind;

class ViewModeOrdinalMap  {

// Case index per tab kind ordinal, used when switching over tab kinds
static final int[] TAB_KIND_CASES = new int[TabKind.values().length];

static {
	// Swallowing NoSuchFieldError means a missing constant leaves its slot at 0 instead of failing
	// class initialisation.
	try {
		TAB_KIND_CASES[TabKind.COLLECTION_VIEWER.ordinal()] = 1;
	} catch (NoSuchFieldError e) {
	}
	try {
		TAB_KIND_CASES[TabKind.AGGREGATION.ordinal()] = 2;
	} catch (NoSuchFieldError e) {
	}
	try {
		TAB_KIND_CASES[TabKind.INTELLISHELL.ordinal()] = 3;
	} catch (NoSuchFieldError e) {
	}
	try {
		TAB_KIND_CASES[TabKind.VIEW.ordinal()] = 4;
	} catch (NoSuchFieldError e) {
	}
	try {
		TAB_KIND_CASES[TabKind.SQL_EDITOR.ordinal()] = 5;
	} catch (NoSuchFieldError e) {
	}
}
}
