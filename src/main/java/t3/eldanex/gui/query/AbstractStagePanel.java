package t3.eldanex.gui.query;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

import t3.utils.actions.MenuAction;
import t3.utils.actions.ShortcutBinder;
import t3.utils.editor.EditorLanguage;
import t3.utils.editor.widgets.CodeEditor;
import t3.utils.shortcuts.ShortcutTable;
import t3.utils.swt.tabs.TabItem;

/**
 * Edits one stage of the pipeline: its operator and the text of its document. Subclasses set the
 * panel's layout and add their own shortcuts; activation tells the editor which stage is edited.
 */
abstract class AbstractStagePanel extends Composite {

	/** The operators offered; any other can be typed. */
	static final List<String> OPERATORS = List.of("$match", "$project", "$group", "$sort", "$limit", "$skip", "$unwind",
			"$lookup", "$addFields", "$set", "$unset", "$count", "$facet", "$bucket", "$bucketAuto", "$sortByCount",
			"$replaceRoot", "$replaceWith", "$sample", "$graphLookup", "$geoNear", "$redact", "$unionWith", "$densify",
			"$fill", "$setWindowFields", "$out", "$merge");

	protected final AggregationEditor editor;
	protected final AggregationStage stage;
	protected final int index;
	private final Runnable onFocusGained;
	private final Runnable onStageChanged;
	protected final TabItem tabItem;
	private Combo operatorCombo;
	private CodeEditor textEditor;
	private boolean updating;

	protected AbstractStagePanel(Composite parent, AggregationEditor editor, AggregationStage stage, int index, Runnable onFocusGained,
			Runnable onStageChanged, TabItem tabItem) {
		// The order matters. The layout comes before the controls, and the shortcuts are bound
		// only after createControls because textEditor is null until then. The subclass hooks
		// called here run before the subclass's own fields are set.
		super(parent, SWT.NONE);
		this.editor = editor;
		this.stage = stage;
		this.index = index;
		this.onFocusGained = onFocusGained;
		this.onStageChanged = onStageChanged;
		this.tabItem = tabItem;
		layoutPanel();
		buildLayout();
		createControls();
		ShortcutTable table = new ShortcutTable();
		registerShortcuts(table);
		registerActions(table);
		ShortcutBinder.bind(textEditor.getTextWidget(), table);
	}

	private void createControls() {
		Composite header = new Composite(this, SWT.NONE);
		header.setLayout(new GridLayout(3, false));
		header.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		Label label = new Label(header, SWT.NONE);
		label.setText(getStageName());
		operatorCombo = new Combo(header, SWT.DROP_DOWN);
		operatorCombo.setItems(OPERATORS.toArray(new String[0]));
		operatorCombo.setText(stage.getOperatorName());
		operatorCombo.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
		Label hint = new Label(header, SWT.NONE);
		hint.setText(stage.isEnabled() ? "" : "(excluded from the pipeline)");
		textEditor = new CodeEditor(this, SWT.BORDER, EditorLanguage.MEGASHELL, CodeEditor.LINE_NUMBERS);
		textEditor.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		textEditor.setText(stage.getStageText(), false);

		// Both controls report through changed(). While refreshControls writes them, updating
		// makes changed() return at once, so a refresh neither writes back into the stage nor
		// reports a change.
		operatorCombo.addModifyListener(event -> changed());
		textEditor.addModifyListener(event -> changed());
		textEditor.getTextWidget().addListener(SWT.FocusIn, event -> focusGained());
		operatorCombo.addListener(SWT.FocusIn, event -> focusGained());
	}

	/**
	 * A focus on either control makes this stage the editor's active one before the owner's
	 * callback runs.
	 */
	private void focusGained() {
		activate();
		if (onFocusGained != null) {
			onFocusGained.run();
		}
	}

	private void changed() {
		if (updating) {
			return;
		}
		// The operator is stored trimmed. Both values are copied to the stage even when only one
		// control changed.
		stage.setOperatorName(operatorCombo.getText().trim());
		stage.setStageText(textEditor.getText());
		if (onStageChanged != null) {
			onStageChanged.run();
		}
	}

	/** Shows the stage again after it changed elsewhere. */
	void refreshControls() {
		if (isDisposed()) {
			return;
		}
		updating = true;
		try {
			// A control is written only when its value differs from the stage's, so an unchanged
			// value is left as it is.
			if (!operatorCombo.getText().equals(stage.getOperatorName())) {
				operatorCombo.setText(stage.getOperatorName());
			}
			if (!textEditor.getText().equals(stage.getStageText())) {
				textEditor.setText(stage.getStageText(), false);
			}
		} finally {
			// The flag is reset in finally, so that a failing write cannot leave every later edit
			// ignored.
			updating = false;
		}
	}

	@Override
	public boolean setFocus() {
		return textEditor.setFocus();
	}

	/** The title shown above the stage. */
	protected String getStageName() {
		// The index counts from 0 and the title from 1: index 2 gives "Stage 3".
		return "Stage " + (index + 1);
	}

	protected AggregationStage getStage() {
		return stage;
	}

	/** Shortcuts of every stage panel: run the pipeline. */
	protected void registerShortcuts(ShortcutTable table) {
		table.entry(MenuAction.AGGREGATION_RUN_PIPELINE).setHandler(editor::runEntirePipeline);
	}

	/** Further shortcuts of a panel. */
	protected void registerActions(ShortcutTable table) {
	}

	/** Makes this panel the editor's active one. */
	protected void activate() {
		editor.setActiveStage(stage);
		syncOwnerMode();
	}

	/** Tells the panel's owner about the panel's settings. */
	protected void syncOwnerMode() {
	}

	/** Sets the layout of the panel; the default is one column. */
	protected void layoutPanel() {
		setLayout(new GridLayout(1, false));
	}

	/** Further layout of the panel. */
	protected void buildLayout() {
	}
}
