/*
 * Builds the text of the menu entry that shows or hides the AI Helper, and toggles the helper in
 * the active tab. labelForSelection reads the global feature flag and whether any of the three
 * given tab kinds already shows the helper, then lets menuLabel pick the text. refreshAiHelper
 * looks up the same three tab kinds in a tab folder and toggles only the first one found, in the
 * order tool, widget, aggregation editor.
 */
package app.eldanex.gui;

import t3.eldanex.gui.query.AggregationEditor;
import t3.eldanex.gui.querybuilder.ActivatableWidget;
import app.utils.FeatureFlag;
import t3.utils.swt.tabs.TabFolderManager;

class AiHelperMenus {

	/**
	 * When the global flag is on, only the global open state counts; otherwise the active tab
	 * decides, so a tab already showing the helper yields Hide.
	 */
	static String menuLabel(final AiHelperState state) {
		if (state.isEnabled()) {
			return state.isOpen() ? "&Hide AI Helper" : "&Show AI Helper";
		} else if (state.hasActiveTab()) {
			return "&Hide AI Helper";
		} else {
			return "&Show AI Helper";
		}
	}

	static String labelForSelection(AppWindow appWindow, ActivatableTool tool, ActivatableWidget widget, AggregationEditor aggregationEditor) {
		final boolean globallyEnabled = FeatureFlag.AI_HELPER_GLOBAL.isEnabled();
		final boolean hasActiveTab = (tool != null && tool.isAiHelperShown())
				|| (widget != null && widget.isAiHelperShown())
				|| (aggregationEditor != null && aggregationEditor.isAiHelperShown());
		return menuLabel(new AiHelperState(globallyEnabled, globallyEnabled && AiHelperGlobalActions.isAiHelperOpen(appWindow), hasActiveTab));
	}

	static boolean isGloballyEnabled() {
		return passThrough(FeatureFlag.AI_HELPER_GLOBAL.isEnabled());
	}

	static boolean passThrough(boolean enabled) {
		return enabled;
	}

	static void refreshAiHelper(AppWindow appWindow, TabFolderManager manager) {
		ActivatableTool tool = appWindow.getTabOf(manager, ActivatableTool.class);
		ActivatableWidget widget = appWindow.getTabOf(manager, ActivatableWidget.class);
		AggregationEditor aggregationEditor = appWindow.getTabOf(manager, AggregationEditor.class);
		if (tool != null) {
			tool.toggleAiHelper();
		} else if (widget != null) {
			widget.getAiHelperTool().toggleAiHelper();
		} else if (aggregationEditor != null) {
			aggregationEditor.toggleAiHelper();
		}
	}
}
