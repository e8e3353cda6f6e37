package t3.eldanex.gui.storedfunctions;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

import app.utils.ApplyPlanner;
import app.utils.SavePromptOptions;
import t3.utils.editor.EditorLanguage;
import t3.utils.editor.widgets.CodeEditor;
import t3.utils.gui.connection.MessageDialogs;
import t3.utils.gui.icons.IconKey;
import t3.utils.gui.icons.IconRegistry;
import t3.utils.state.CompositeBase;
import t3.utils.state.CompositeKind;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.GridLayoutBuilder;
import t3.utils.swt.tabs.TabContent;

/**
 * One stored function open for editing in the tabs of a {@link FunctionManagerPanel}: its name,
 * its body, and Save, Revert and Delete. A tab of a new function has no saved name yet.
 */
public class FunctionEditorTab extends TabContent implements ApplyPlanner {

	/**
	 * Shown in the name field of a new function; functionName stays null until the function is
	 * saved.
	 */
	private static final String NEW_FUNCTION_NAME = "newFunction";
	private static final String NEW_FUNCTION_BODY = "function () {\n\t\n}";

	final FunctionManagerPanel owner;
	final CTabItem tabItem;
	/** The name the function is stored under; null while it was never saved. */
	String functionName;
	Text nameField;
	ToolItem saveButton;
	ToolItem revertButton;
	ToolItem deleteButton;

	/**
	 * Random per instance, so a tab rebuilt from saved state gets a new key; the key only links
	 * the panel's state to this tab's record.
	 */
	private final String stateId = UUID.randomUUID().toString();
	private CodeEditor bodyEditor;
	private boolean dirty;
	private boolean loaded;

	private FunctionEditorTab(FunctionManagerPanel owner, CTabFolder folder, CTabItem tabItem, String name, String body) {
		super(folder, SWT.NONE);
		this.owner = owner;
		this.tabItem = tabItem;
		this.functionName = name;
		createContents();
		nameField.setText(name == null ? NEW_FUNCTION_NAME : name);
		// The second argument is false: the initial body does not notify listeners.
		bodyEditor.setText(body == null ? NEW_FUNCTION_BODY : body, false);
		tabItem.setControl(this);
		// A new function has nothing stored yet, so it starts with unsaved changes.
		setDirty(name == null);
		// Only a stored function counts as loaded, which Revert needs.
		loaded = name != null;
		// Listeners come after the fields are filled, so the initial text does not mark the tab
		// changed.
		addListeners();
		refreshState();
	}

	/** Builds the tab back from its saved state, inside the tab item the panel made for it. */
	FunctionEditorTab(FunctionTabDescriptor descriptor, CompositeKind kind) {
		// The panel passes owner, folder and tab item in the kind; the descriptor holds what
		// getState stored.
		this((FunctionManagerPanel) kind.get("owner"), (CTabFolder) kind.get("parent"), (CTabItem) kind.get("tabItem"),
				(String) descriptor.get("functionName"), (String) descriptor.get("body"));
		// The name as typed, which may differ from the stored name, replaces the one the
		// constructor set.
		Object text = kind.get("text");
		if (text instanceof String) {
			nameField.setText((String) text);
		}
		// Set after the name text, so the stored flag is what the rebuilt tab ends with.
		setDirty(Boolean.TRUE.equals(descriptor.get("dirty")));
		refreshState();
	}

	/** Opens a tab for a function in a new tab item of the folder. */
	static FunctionEditorTab create(FunctionManagerPanel owner, CTabFolder folder, String name, String body) {
		CTabItem item = new CTabItem(folder, SWT.CLOSE);
		item.setShowClose(true);
		return new FunctionEditorTab(owner, folder, item, name, body);
	}

	private void createContents() {
		setLayout(GridLayoutBuilder.builder().margins(0, 0).build());

		Composite header = new Composite(this, SWT.NONE);
		header.setLayout(GridLayoutBuilder.builder().numColumns(3).margins(5, 3).build());
		header.setLayoutData(GridDataBuilder.builder().fill(true, false).build());
		Label nameLabel = new Label(header, SWT.NONE);
		nameLabel.setText("Function name:");
		nameField = new Text(header, SWT.BORDER | SWT.SINGLE);
		nameField.setLayoutData(GridDataBuilder.builder().fill(true, false).build());

		ToolBar toolBar = new ToolBar(header, SWT.FLAT | SWT.RIGHT);
		saveButton = new ToolItem(toolBar, SWT.PUSH);
		saveButton.setImage(IconRegistry.getImage(IconKey.Save));
		saveButton.setText("Save");
		saveButton.setToolTipText("Save the function in the database");
		revertButton = new ToolItem(toolBar, SWT.PUSH);
		revertButton.setImage(IconRegistry.getImage(IconKey.Refresh));
		revertButton.setText("Revert");
		revertButton.setToolTipText("Read the function from the database again, dropping the changes");
		deleteButton = new ToolItem(toolBar, SWT.PUSH);
		deleteButton.setImage(IconRegistry.getImage(IconKey.Delete));
		deleteButton.setToolTipText("Remove the function from the database");

		bodyEditor = new CodeEditor(this, SWT.BORDER, EditorLanguage.MEGASHELL, CodeEditor.LINE_NUMBERS);
		bodyEditor.setLayoutData(GridDataBuilder.builder().fill(true, true).build());
	}

	private void addListeners() {
		nameField.addModifyListener(new FunctionNameListener(this));
		bodyEditor.getTextArea().getDocument().addDocumentListener(new FunctionBodyListener(this));
		saveButton.addSelectionListener(new StateSelectionListener(this));
		revertButton.addListener(SWT.Selection, event -> owner.reloadFunction(this));
		deleteButton.addListener(SWT.Selection, event -> owner.deleteFunction(this));
	}

	/** The name in the name field, without surrounding white space. */
	String getEditedName() {
		return nameField.getText().trim();
	}

	/** The body in the editor. */
	String getEditedBody() {
		return bodyEditor.getText();
	}

	/** Shows a body read from the database, without marking the tab changed. */
	void setLoadedBody(String body) {
		bodyEditor.setText(body, false);
	}

	/** Shows the stored name in the name field. */
	void setSavedName(String name) {
		nameField.setText(name == null ? NEW_FUNCTION_NAME : name);
	}

	/** Shows a body that was just saved; a large body is shown without notifying listeners. */
	void setBody(String body, boolean large) {
		// The changed mark is cleared after the text is set, so a change notification from setText
		// cannot leave the tab marked.
		bodyEditor.setText(body, !large);
		setDirty(false);
	}

	void setDirty(boolean dirty) {
		this.dirty = dirty;
		// The tab item may already be disposed; then only the flag changes.
		if (!tabItem.isDisposed()) {
			// A new function's title follows the name field; a stored one keeps its stored name.
			// E.g. an unsaved new function typed as "sum" shows "*sum".
			String name = functionName == null ? getEditedName() : functionName;
			tabItem.setText((dirty ? "*" : "") + name);
		}
	}

	boolean hasUnsavedChanges() {
		return dirty;
	}

	void markLoaded() {
		loaded = true;
	}

	/** Enables the buttons for the tab's state and brings the title up to date. */
	void refreshState() {
		// The tab may be disposed while a callback still refreshes it.
		if (isDisposed()) {
			return;
		}
		// A function never saved can always be saved, even without changes.
		saveButton.setEnabled(dirty || functionName == null);
		// Revert needs a stored function that was read at least once.
		revertButton.setEnabled(loaded && functionName != null);
		deleteButton.setEnabled(functionName != null);
		// Writes the title again, since a new function's title follows the name field.
		setDirty(dirty);
	}

	/** Closes the tab without asking about unsaved changes. */
	void closeTab() {
		if (!tabItem.isDisposed()) {
			tabItem.dispose();
		}
	}

	/** Asks whether to save the changes of the tab before it closes. */
	@Override
	public void prepareClose(SavePromptOptions options) {
		// Nothing to ask when unchanged, or when "Don't Save Any" was already chosen for this
		// close.
		if (!dirty || options.discardAll) {
			return;
		}
		// "Don't Save Any" is only offered when several tabs close together; Cancel is always the
		// last button.
		String[] buttons = options.multiple
				? new String[] { "Save", "Don't Save", "Don't Save Any", IDialogConstants.CANCEL_LABEL }
				: new String[] { "Save", "Don't Save", IDialogConstants.CANCEL_LABEL };
		int answer = MessageDialogs.showChoice(getShell(), options.title == null ? "Save function" : options.title,
				"The function '" + getEditedName() + "' has unsaved changes. Do you want to save them?", 3, buttons, 0);
		// The answer is the button index; 0 is Save, and a failed save cancels the close.
		if (answer == 0) {
			options.cancelled = !owner.saveFunctionNow(this);
		} else if (options.multiple && answer == 2) {
			options.discardAll = true;
		} else if (answer == buttons.length - 1 || answer < 0) {
			options.cancelled = true;
		}
	}

	/** Records the tab's state under the tab's own key and gives that key for the panel's state. */
	Map saveState(FunctionMemento memento) {
		// The tab's content goes into its own record under stateId; the panel's state keeps only
		// that id.
		registerRestorable();
		storeState();
		Map<String, Object> state = new HashMap<>();
		state.put("id", stateId);
		return state;
	}

	@Override
	public String getStateId() {
		return stateId;
	}

	@Override
	public CompositeBase getState() {
		FunctionTabDescriptor descriptor = new FunctionTabDescriptor();
		descriptor.put("functionName", functionName);
		// The edited body, not the stored one, so unsaved edits are kept with the session.
		descriptor.put("body", getEditedBody());
		// Kept so a rebuilt tab with unsaved edits keeps its star and its Save button.
		descriptor.put("dirty", dirty);
		return descriptor;
	}
}
