package t3.eldanex.gui.querybuilder;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

import t3.utils.editor.EditorLanguage;
import t3.utils.editor.widgets.CodeEditor;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.GridLayoutBuilder;

/**
 * The script editor of an IntelliShell tab: the mongo shell script, with line numbers. Its
 * controller runs the script.
 */
public class ScriptEditor extends Composite {

	private final ActivatableWidget controller;
	private final CodeEditor editor;

	ScriptEditor(Composite parent, ActivatableWidget controller) {
		super(parent, SWT.NONE);
		this.controller = controller;
		// No margins, so the editor reaches the tab's edges.
		setLayout(GridLayoutBuilder.create().margins(0, 0).build());
		editor = new CodeEditor(this, SWT.BORDER, EditorLanguage.MEGASHELL, CodeEditor.LINE_NUMBERS);
		// The editor takes all the space of the composite, both ways.
		editor.setLayoutData(GridDataBuilder.create().fill(true, true).build());
	}

	/** The tab that runs the script. */
	public ActivatableWidget getController() {
		return controller;
	}

	public String getScript() {
		return editor.getText();
	}

	public void setScript(String script) {
		// A null script is shown as an empty editor.
		editor.setText(script == null ? "" : script);
	}

	/** The selected text, or the whole script when nothing is selected. */
	public String getScriptToRun() {
		String selected = editor.getSelectedText();
		// A selection of only blanks counts as none, so the whole script runs instead.
		return selected == null || selected.isBlank() ? editor.getText() : selected;
	}

	public CodeEditor getCodeEditor() {
		return editor;
	}

	@Override
	public boolean setFocus() {
		// The focus goes to the text editor inside, not to the composite.
		return editor.setFocus();
	}
}
