package t3.utils.settings.views;

import t3.utils.gui.prefs.dialog.colors.model.DataTypeView;
import t3.utils.settings.EditorSettings;
import t3.utils.settings.ViewModel;

/**
 * The colours the JSON view and the editors show their text in: the colours are the editors'
 * settings, and whether they are shown at all is the result views' switch.
 */
public final class AiViewModelRegistry {

	private static final AiViewModelRegistry INSTANCE = new AiViewModelRegistry();

	private AiViewModelRegistry() {
	}

	public static AiViewModelRegistry getInstance() {
		return INSTANCE;
	}

	public DataTypeView getJsonViewColors() {
		DataTypeView colors = EditorSettings.getInstance().getEditorColorDefinitions();
		// The result views' switch replaces whatever colours-enabled flag the editor definitions
		// carry, so callers always see that switch.
		colors.setColorsEnabled(ViewModel.getInstance().getEditorColorSettings().isColorsEnabled());
		return colors;
	}

	public void setJsonViewColors(DataTypeView colors) {
		EditorSettings.getInstance().setEditorColorDefinitions(colors);
		// The same object goes to both settings, the editors' first.
		ViewModel.getInstance().setEditorColorSettings(colors);
	}
}
