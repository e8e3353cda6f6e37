package app.eldanex.gui;

import org.eclipse.jface.text.DocumentEvent;
import org.eclipse.jface.text.IDocumentListener;

import t3.eldanex.gui.model.ScriptJobUnit;
import t3.eldanex.gui.querybuilder.ActivatableWidget;
import t3.eldanex.gui.querybuilder.ScriptEditor;
import t3.utils.swt.tabs.TabFolderManager;
import t3.utils.swt.tabs.TabItem;

/**
 * Joins the IntelliShell that edits the script of an IntelliShell script task unit to the unit:
 * the editor starts with the unit's script, and every edit is written back into the unit.
 */
public final class UnitBindings {

	private UnitBindings() {
	}

	/** Binds the IntelliShell of the tab (opened for the unit) to the unit and shows the tab. */
	public static void bindTab(TabFolderManager tabFolder, TabItem tab, ScriptJobUnit unit, Runnable onChange) {
		// A tab whose control is not an ActivatableWidget is shown without binding.
		if (tab.getTabControl() instanceof ActivatableWidget panel) {
			bindPanel(panel, unit, onChange);
		}
		tabFolder.showTab(tab);
	}

	/** The editor shows the unit's script; each change of the script is stored in the unit and reported. */
	public static void bindPanel(ActivatableWidget panel, ScriptJobUnit unit, Runnable onChange) {
		// Only the first script editor is bound; an empty list makes get(0) throw.
		ScriptEditor editor = panel.getScriptEditors().get(0);
		// The unit's script wins; without one, the editor's text is stored so both agree from the
		// start. This happens before the listener is added, so loading the script does not call
		// onChange.
		if (unit.getScript() != null) {
			editor.setScript(unit.getScript());
		} else {
			unit.setScript(editor.getScript());
		}
		// The document hears of every change: typed, pasted, or written by the query builder.
		editor.getCodeEditor().getTextArea().getDocument().addDocumentListener(new IDocumentListener() {
			@Override
			public void documentAboutToBeChanged(DocumentEvent event) {
			}

			@Override
			public void documentChanged(DocumentEvent event) {
				// The whole script is read again after each change; onChange then runs with the
				// unit already updated.
				unit.setScript(editor.getScript());
				onChange.run();
			}
		});
	}
}
