/*
 * Builds and runs a dialog for setting a document field's value, on top of a shared value dialog
 * base class. showEditor stores the document name, value text, type, initial value and two scope
 * flags, then opens the dialog; createDialogArea builds the value, type, scope, mode and history
 * sections in a fixed order, since later sections read state set by earlier ones. The user picks
 * Force, which takes the value editor's value, or Convert, which takes a fallback editor rebuilt
 * for the chosen type. When applyChanges runs, it copies the live widgets into valueText,
 * selectedScope, fieldType and initialValue and marks the dialog applied. History options must be
 * set before opening, because the history section reads them without a null check.
 */
package t3.utils.docsview.edit;

import com.google.common.base.Strings;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

import t3.collection.history.HistoryOptions;
import app.utils.DocsOptions;
import t3.utils.accessibility.AccessibilityUtil;
import app.utils.docsview.DocumentScope;
import t3.utils.docsview.editor.ValueEditorFactory;
import t3.utils.docsview.editor.value.ValueEditor;
import t3.utils.document.DocumentNode;
import t3.utils.document.FieldType;
import t3.utils.gui.ColorUtils;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.GridLayoutBuilder;
import t3.utils.swt.SwtUtils;
import t3.utils.swt.ToolBarFinder;

public class EditValueDialog extends ValueDialog {

    /**
     * Both flags are set by showEditor before open: documentScoped adds the three whole-collection
     * scope options and picks the current-document description, while queryScoped adds the three
     * query-based options.
     */
    protected boolean documentScoped = false;
    protected boolean queryScoped = false;

    /**
     * Parent of the Convert-mode fallback editor; rebuildConverterEditor disposes and recreates
     * the editor inside it, and setEditorsEnabled enables or disables it as a whole.
     */
    protected Composite fallbackHost;
    /**
     * Null until rebuildConverterEditor succeeds, and left null when no type is selected or the
     * factory returns no editor for the type.
     */
    protected t3.utils.docsview.editor.value.ValueEditor convertEditor = null;

    /**
     * Holds the fallback label and fallbackHost in a four-column grid with the same padding as the
     * Force panel, so the two editors line up.
     */
    private Composite convertPanel;
    /**
     * The Convert radio's selection decides which editor the validator, getEditedValue and
     * applyChanges read; the Force radio is its pair.
     */
    Button convertButton;
    Button forceButton;

    private Label fallbackLabel;

    /**
     * Follows the history checkbox; stays false when history is unavailable.
     */
    private Boolean addToHistory = false;

    /**
     * Help text placed beside the Convert radio button by SwtUtils.addHelpText; forceHelp below is
     * placed beside the Force radio the same way.
     */
    private String convertHelp = "When 'Only change type' option is selected "
            + "an attempt will be made to convert the fields' values "
            + "according to the new type. If this conversion fails the "
            + "Fallback Value will be used instead.\n" + "\n"
            + "Example: The value 3 can be converted to the string \"3\". "
            + "However, the string \"Foo\" cannot be converted to an "
            + "Integer, and in this case, the Fallback Value is used as the "
            + "field's new value.";

    private String forceHelp = "When 'Always change value' option is selected "
            + "the fields' values will be set to the Value entry.";

    HistoryOptions historyOptions;

    /** Whether the Force and the Convert mode may be chosen. */
    boolean forceEnabled = true;
    boolean convertEnabled = true;

    public EditValueDialog(Shell parentShell, DocsOptions options) {
        super(parentShell, options);
    }

    /**
     * @param queryScoped  - true, if modifications can be done to all documents
     *                     that satisfy the current query
     * @param documentScoped - true, if modifications can be applied to all
     *                       elements in the collection
     */

    public int showEditor(DocumentNode documentNode, String valueText,
            Object initialValue, FieldType fieldType, boolean queryScoped,
            boolean documentScoped) {
        // documentNode must be non-null, and only its name is kept; refresh shows a placeholder
        // when that name is empty.
        this.documentName = documentNode.getName();
        this.valueText = valueText;
        this.fieldType = fieldType;
        this.initialValue = initialValue;
        this.documentScoped = documentScoped;
        this.queryScoped = queryScoped;

        // open builds the dialog area, which reads every field assigned above, so they must be set
        // first; the result is the JFace return code from open.
        return super.open();
    }

    @Override
    protected void configureShell(Shell newShell) {
        super.configureShell(newShell);
        newShell.setText("Edit Value");
    }

    @Override
    protected boolean isResizable() {
        return false;
    }

    /**
     * The order of the calls below matters: the type section must exist before the mode section,
     * the scope list must be filled before its combo selects an entry, and the mode widgets must
     * exist before setEditorsEnabled disables them.
     */
    @Override
    protected Control createDialogArea(Composite parentContainer) {
        Composite container = (Composite) super.createDialogArea(
                parentContainer);
        // valueField must exist once createValueSection returns, since the next two lines use it
        // without a check.
        createValueSection(container);
        // disable the edit field, but allow selection/copy paste
        valueField.setEditable(false);
        // Matching the container background makes the read-only field look like a label while
        // still allowing copy.
        valueField.setBackground(container.getBackground());
        // Built before the mode section because rebuildConverterEditor, reached from
        // createModeSection, reads typeCombo's selection.
        createTypeSection(container);
        // Runs after showEditor has set the scope flags and before setupOverwriteCombo selects
        // index 0.
        buildScopeOptions();
        setupOverwriteCombo(container);
        hookShellListener();
        createModeSection(container);
        // Added to parentContainer rather than to container, so it is not laid out in the
        // container's grid columns.
        createHistorySection(parentContainer);
        return container;
    }

    /**
     * Adds the current-document option first, then three query options if queryScoped, then three
     * collection options if documentScoped. Example: queryScoped true and documentScoped false
     * give four entries, and the current-document description says the field is part of an array
     * element; both true give seven.
     */
    private void buildScopeOptions() {
        ScopeOption scopeOption;

        scopeOption = new ScopeOption();
        scopeOption.title = "Current document only";

        if (documentScoped) {
            scopeOption.description = "Select this option if you want to "
                    + "overwrite this field only in the selected document.";
        } else {
            scopeOption.description = "This field is part of an array element."
                    + "\n It can only be edited in this document.";
        }

        scopeOption.scope = DocumentScope.CURRENT_DOCUMENT;
        scopeOptions.add(scopeOption);

        // Query options come before collection options; combo indices follow this insertion order,
        // which applyChanges uses to map the selected index back to a scope.
        if (queryScoped) {
            scopeOption = new ScopeOption();
            scopeOption.title = "Documents matching query criteria";
            scopeOption.description = "Select this option if you want to set"
                    + " this field in all documents that match your current"
                    + " query criteria.";
            scopeOption.scope = DocumentScope.RESULT_SET;
            scopeOptions.add(scopeOption);

            scopeOption = new ScopeOption();
            scopeOption.title = "Documents matching query criteria "
                    + "that have this field";
            scopeOption.description = "Select this option if you want to "
                    + "overwrite this field in all documents that \n"
                    + "1) have this field, and\n"
                    + "2) match your current query criteria.";
            scopeOption.scope = DocumentScope.RESULT_SET_WITH_FIELD_PRESENT;
            scopeOptions.add(scopeOption);

            scopeOption = new ScopeOption();
            scopeOption.title = "Documents matching query criteria that "
                    + "do not have this field";
            scopeOption.description = "Select this option if you want to add "
                    + "this field in all documents that \n"
                    + "1) do not have this field, and\n"
                    + "2) match your current query criteria.";
            scopeOption.scope = DocumentScope.RESULT_SET_WITH_FIELD_NOT_PRESENT;
            scopeOptions.add(scopeOption);
        }

        if (documentScoped) {
            scopeOption = new ScopeOption();
            scopeOption.title = "All documents in collection";
            scopeOption.description = "Select this option if you want to set"
                    + " this field in all documents in the collection.";
            scopeOption.scope = DocumentScope.ALL_DOCUMENTS;
            scopeOptions.add(scopeOption);

            scopeOption = new ScopeOption();
            scopeOption.title = "All documents in collection that have "
                    + "this field";
            scopeOption.description = "Select this option if you want to "
                    + "overwrite this field in all documents in the collection "
                    + "that have this field.";
            scopeOption.scope = DocumentScope.ALL_DOCUMENTS_WITH_FIELD_PRESENT;
            scopeOptions.add(scopeOption);

            scopeOption = new ScopeOption();
            scopeOption.title = "All documents in collection that do "
                    + "not have this field";
            scopeOption.description = "Select this option if you want to add "
                    + "this field in all documents in the collection "
                    + "that do not have this field.";
            scopeOption.scope = DocumentScope.ALL_DOCUMENTS_WITH_FIELD_NOT_PRESENT;
            scopeOptions.add(scopeOption);
        }
    }

    /**
     * overwriteCombo and overwriteLabel are used unguarded below, so they must exist once
     * createScopeSection returns.
     */
    private void setupOverwriteCombo(Composite container) {
        createScopeSection(container);

        overwriteCombo.addSelectionListener(new ScopeSelectionListener(this));

        overwriteLabel.setText("Set this field in:");
        AccessibilityUtil.addName(overwriteCombo, "EDIT_VALUE_OVERWRITE_COMBO");
        // Index 0 is the current-document option when scopeOptions was empty before
        // buildScopeOptions ran.
        overwriteCombo.select(0);
    }

    private void hookShellListener() {
        Shell theShell = getShell();
        // getShell returns null before the window's shell is created; in that case no activation
        // listener is added.
        if (theShell != null) {
            theShell.addShellListener(new ShellActivationListener(this));
        }
    }

    /**
     * Lays out both radio buttons and their panels in a two-column grid spanning three parent
     * columns, then calls setEditorsEnabled(false), so the dialog starts in Force mode with the
     * Convert radio and fallback host disabled.
     */
    private void createModeSection(Composite container) {
        Composite modeComp = new Composite(container, SWT.NONE);
        modeComp.setLayoutData(
                GridDataBuilder.defaults().span(3, 1).align(SWT.FILL, SWT.CENTER)
                        .build());
        modeComp.setLayout(GridLayoutBuilder.defaults().columns(2).equalWidth(false)
                .margins(0, 0).build());

        createForceSection(modeComp);
        createConvertSection(modeComp);

        setEditorsEnabled(false);
    }

    /**
     * Force is the preselected radio; its editor panel is a four-column grid spanning both mode
     * columns, with the value editor built inside it.
     */
    private void createForceSection(Composite container) {
        forceButton = new Button(container, SWT.RADIO);
        forceButton.setSelection(true);
        forceButton.setText("Always change value (\"Force\")");
        forceButton.addSelectionListener(new ModeSelectionListener(this, false));

        SwtUtils.addHelpText(container, forceHelp);

        Composite forceComp = new Composite(container, SWT.NONE);
        forceComp.setLayoutData(
                GridDataBuilder.defaults().align(SWT.FILL, SWT.CENTER).span(2, 1)
                        .grab(true, false).build());
        forceComp.setLayout(GridLayoutBuilder.defaults().columns(4)
                .equalWidth(true).padding(20, 0, -10, -10).build());
        createValueEditorSection(forceComp);
    }

    /**
     * The Convert panel uses the same layout as the Force panel; the fallback editor built inside
     * it is for whatever type typeCombo currently selects.
     */
    private void createConvertSection(Composite modeComp) {
        convertButton = new Button(modeComp, SWT.RADIO);
        convertButton.setText("Only change type (\"Convert\")");
        AccessibilityUtil.addName(convertButton,
                "EDIT_VALUE_CONVERT_BUTTON");
        convertButton.addSelectionListener(
                new ModeSelectionListener(this, true));

        SwtUtils.addHelpText(modeComp, convertHelp);

        convertPanel = new Composite(modeComp, SWT.NONE);
        convertPanel.setLayoutData(
                GridDataBuilder.defaults().align(SWT.FILL, SWT.CENTER).span(2, 1)
                        .grab(true, false).build());
        convertPanel.setLayout(GridLayoutBuilder.defaults().columns(4)
                .equalWidth(true).padding(20, 0, -10, -10).build());
        createFallbackSection(convertPanel);
    }

    /**
     * Adds nothing when history is unavailable, so addToHistory keeps its initial false. Otherwise
     * the checkbox is usable only if the collection is writable and history is active, and both
     * the checkbox and addToHistory start from the stored history selection.
     */
    private void createHistorySection(Composite container) {
        if (!historyOptions.isAvailable()) {
            return;
        }

        Composite labelComp = new Composite(container, SWT.NONE);
        labelComp.setLayout(
                GridLayoutBuilder.defaults().columns(1).equalWidth(false)
                        .spacing(10, 10).margins(10, 10).build());

        Button addHistoryButton = new Button(labelComp, SWT.CHECK);
        addHistoryButton.setLayoutData(
                GridDataBuilder.defaults().align(SWT.FILL, SWT.FILL).grab(true, false)
                        .build());
        addHistoryButton.setText(
                "Add documents updated through this operation to Collection History.");
        // The checkbox is only usable if the collection is writable and history is active;
        // otherwise it only shows the selected state.
        addHistoryButton.setEnabled(historyOptions.isCollectionWritable()
                && historyOptions.isHistoryActive());
        addHistoryButton.setSelection(historyOptions.isHistorySelected());
        // Seeding the field matters when the checkbox is disabled, because then no selection event
        // can change it.
        addToHistory = historyOptions.isHistorySelected();
        addHistoryButton.addSelectionListener(
                new HistoryToggleListener(this, addHistoryButton));

        Text msg = new Text(labelComp, SWT.WRAP);
        msg.setLayoutData(
                GridDataBuilder.defaults().align(SWT.FILL, SWT.FILL).grab(true, false)
                        .build());
        msg.setEditable(false);
        msg.setBackground(container.getBackground());
        msg.setText(
                "This may increase the time necessary to complete this operation.");
        // The note is enabled only when the checkbox is usable and selected; this is set once here
        // and is not recomputed when the box is toggled.
        msg.setEnabled(historyOptions.isCollectionWritable()
                && historyOptions.isHistoryActive()
                && historyOptions.isHistorySelected());
    }

    /**
     * Must be called before open; createHistorySection dereferences historyOptions while the
     * dialog area is built.
     */
    public void setHistoryOptions(HistoryOptions historyOptions) {
        this.historyOptions = historyOptions;
    }

    /**
     * Set Value uses OK_ID and is the default button; because OK_ID is 0, createValidator's
     * getButton(0) refers to it.
     */
    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        createButton(parent, IDialogConstants.OK_ID, "Set Value", true);
        createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
    }

    /**
     * Asks valueResolver to convert selectedValue from selectedType into toType, where null means
     * the conversion failed. Example: if the user picks the field's original type back, a failed
     * conversion returns initialValue; for any other type it returns valueResolver.defaultFor of
     * that type.
     */
    @Override
    protected Object resolveValue(FieldType toType) {

        Object res = valueResolver.resolve(selectedType,
                selectedValue, toType);

        if (res == null) {
            // null signifies being unable to convert; fall back to the initial or default value
            if (toType == fieldType) {
                res = initialValue;
            } else {
                res = valueResolver.defaultFor(toType);
            }
        }
        return res;
    }


    /**
     * Builds a new Runnable on each call. It checks whichever editor the Convert radio currently
     * selects: a non-empty error message turns that editor's text the error colour and disables
     * Set Value; a null or empty message restores normalBackground and enables the button.
     */
    @Override
    protected Runnable createValidator() {
        return () -> {
            ValueEditor currentEditor = convertButton.getSelection() ? convertEditor : valueEditor;
            if (!Strings.isNullOrEmpty(currentEditor.validator().getErrorMessage())) {
                currentEditor.getText().setBackground(ColorUtils.errorColor());
                getButton(0).setEnabled(false);
            } else {
                currentEditor.getText().setBackground(normalBackground);
                getButton(0).setEnabled(true);
            }
        };
    }

    /**
     * Runs the base localisation first, then tags the Force value editor's text for accessibility;
     * the null check skips tagging when no value editor exists.
     */
    @Override
    protected void localizeEditor() {
        super.localizeEditor();

        if (valueEditor != null) {
            AccessibilityUtil.addName(valueEditor.getText(), "EDIT_VALUE_VALUE_EDITOR");
        }
    }

    /**
     * The label takes one of the four columns and fallbackHost the other three.
     */
    protected void createFallbackSection(Composite parent) {
        fallbackLabel = new Label(parent, SWT.NONE);
        fallbackLabel.setText("Fallback Value:");
        fallbackLabel.setLayoutData(GridDataBuilder.defaults()
                .align(SWT.LEFT, SWT.CENTER).span(1, 1).grab(false, false).build());

        fallbackHost = new Composite(parent, SWT.NONE);
        fallbackHost.setLayout(GridLayoutBuilder.defaults().columns(1)
                .equalWidth(false).margins(0, 0).build());
        // The 40-pixel height hint fixes the host's preferred height whatever editor it currently
        // holds.
        fallbackHost.setLayoutData(GridDataBuilder.defaults()
                .align(SWT.FILL, SWT.CENTER).hint(SWT.DEFAULT, 40).span(3, 1)
                .grab(true, false).build());

        rebuildConverterEditor();
    }

    /**
     * Disposes any previous fallback editor, then creates one inside fallbackHost for the type
     * selected in typeCombo, and names it, attaches a validator and lays it out. It returns early,
     * leaving convertEditor null, when nothing is selected or the factory has no editor for the
     * type. It also moves valueField's text into valueText, clears documentLabel and updates
     * state.
     */
    final void rebuildConverterEditor() {
        if (convertEditor != null) {
            convertEditor.dispose();
            convertEditor = null;
        }

        // A selection index of -1 means no item is selected, so no editor is built.
        int selIndex = typeCombo.getSelectionIndex();
        if (selIndex < 0) {
            return;
        }

        // Index i in typeCombo matches selectableTypes[i] because createTypeSection adds the items
        // in that order.
        FieldType fieldType = selectableTypes[selIndex];
        convertEditor = ValueEditorFactory.create(fieldType, fallbackHost);
        if (null == convertEditor) {
            return;
        }

        AccessibilityUtil.addName(convertEditor.getText(),
                "EDIT_VALUE_CONVERT_EDITOR");
        // The installed Runnable re-checks whichever editor Convert mode currently selects, which
        // is not always this new one.
        if (createValidator() != null) {
            convertEditor.setValidationListener(createValidator());
        }
        convertEditor.setLayoutData(GridDataBuilder.defaults().align(SWT.FILL, SWT.CENTER)
                .grab(true, true).build());

        // The text is saved into valueText before the field is cleared, so refresh can write it
        // back; empty text is left alone.
        if (valueField != null && !valueField.getText().isEmpty()) {
            valueText = valueField.getText();
            valueField.setText("");
        }

        if (documentLabel != null) {
            documentLabel.setText("");
        }

        updateState();
    }

    /**
     * Fills the type combo with selectableTypes in order and selects the entry equal to fieldType.
     * selectedType becomes that entry and selectedValue starts as initialValue, which resolveValue
     * converts later.
     */
    @Override
    protected void createTypeSection(Composite container) {
        Label label = new Label(container, SWT.NONE);
        label.setText("Type:");
        label.setLayoutData(GridDataBuilder.defaults()
                .align(SWT.LEFT, SWT.CENTER).span(1, 1).grab(false, false).build());

        // The factory result is cast to Combo, so it must return a Combo.
        typeCombo = (Combo) ToolBarFinder.comboFactory.create(container);
        typeCombo.setLayoutData(GridDataBuilder.defaults()
                .align(SWT.FILL, SWT.CENTER).span(1, 1).grab(true, false).build());
        AccessibilityUtil.addName(typeCombo, "EDIT_VALUE_TYPE_COMBO");

        for (int i = 0; i < selectableTypes.length; ++i) {
            typeCombo.add(selectableTypes[i].toString());
            if (selectableTypes[i] == fieldType) {
                typeCombo.select(i);
            }
        }
        // If fieldType is not among selectableTypes, nothing was selected in the loop, and the
        // first type becomes the selection and selectedType.
        if (typeCombo.getSelectionIndex() == -1) {
            typeCombo.select(0);
        }
        selectedType = selectableTypes[typeCombo.getSelectionIndex()];
        selectedValue = initialValue;

        typeCombo.addSelectionListener(new TypeSelectionListener(this));
    }

    /**
     * After the base refresh, shows documentName or the { document } placeholder when the name is
     * empty, and writes valueText back into valueField.
     */
    @Override
    protected void refresh() {
        super.refresh();

        if (documentName.isEmpty()) {
            documentLabel.setText("{ document }");
        } else {
            documentLabel.setText(documentName);
        }
        if (null != valueField) {
            valueField.setText(valueText);
        }

        // Loads the fallback editor with resolveValue for the selected type. Example: after a type
        // switch, the editor shows the converted value, or initialValue or the new type's default
        // when conversion fails.
        if (null != convertEditor && null != typeCombo) {
            int selIndex = typeCombo.getSelectionIndex();
            if (selIndex < 0) {
                return;
            }

            FieldType fieldType = selectableTypes[selIndex];
            convertEditor.setValue(resolveValue(fieldType));
        }
    }

    /**
     * In Convert mode returns the fallback editor's validated value, or null when no fallback
     * editor exists; in Force mode defers to the base class.
     */
    @Override
    protected Object getEditedValue() {
        if (convertButton.getSelection()) {
            if (null != convertEditor) {
                return convertEditor.validator().getValue();
            }
            return null;
        } else {
            return super.getEditedValue();
        }
    }

    /**
     * Enables or disables the fallback editor text, fallbackHost and the Convert radio;
     * fallbackHost and both radios must already exist. Disabling also sets both radios explicitly,
     * because setSelection on an SWT radio button does not deselect its siblings; afterwards
     * Convert cannot stay selected.
     */
    final void setEditorsEnabled(boolean enabled) {

        if (convertEditor != null) {
            convertEditor.getText().setEnabled(enabled);
        }

        fallbackHost.setEnabled(enabled);
        convertButton.setEnabled(enabled);
        if (!enabled) {
            // Set default mode
            convertButton.setSelection(false);
            forceButton.setSelection(true);
        }
    }

    /**
     * Copies live widget state into the dialog's fields and returns true.
     */
    @Override
    protected boolean applyChanges() {
        // Always read the latest edits
        if (valueField != null) {
            valueText = valueField.getText();
        }
        // The range check means an out-of-range or -1 index leaves selectedScope unchanged.
        if (overwriteCombo != null) {
            int index = overwriteCombo.getSelectionIndex();
            if (index >= 0 && index < scopeOptions.size()) {
                selectedScope = scopeOptions.get(index).scope;
            }
        }
        if (typeCombo != null) {
            fieldType = selectableTypes[typeCombo.getSelectionIndex()];
        }

        // The active editor is the fallback editor in Convert mode and the value editor in Force
        // mode. If that editor is null, initialValue becomes valueResolver.defaultFor(fieldType).
        t3.utils.docsview.editor.value.ValueEditor activeEditor = null;
        if (convertButton.getSelection()) {
            if (convertEditor != null) {
                activeEditor = convertEditor;
            }
        } else {
            if (valueEditor != null) {
                activeEditor = valueEditor;
            }
        }

        // the validator holds the current value of the active editor
        if (activeEditor != null) {
            initialValue = activeEditor.validator().getValue();
        } else {
            initialValue = valueResolver.defaultFor(fieldType);
        }

        // Set only after the fields above are updated.
        applied = true;

        return true;
    }

    /** Uses the fallback editor (Convert) or the value editor (Force). */
    final void setConvertMode(boolean convert) {
        // Enables the fallback editor's text when convert is true and the value editor's text
        // otherwise, skipping any editor that is null, then updates state.
        if (convertEditor != null) {
            convertEditor.getText().setEnabled(convert);
        }
        if (valueEditor != null) {
            valueEditor.getText().setEnabled(!convert);
        }
        updateState();
    }

    /**
     * Package-private, so only code in this package can change the flag after createHistorySection
     * seeds it.
     */
    void setAddToHistory(boolean addToHistory) {
        this.addToHistory = addToHistory;
    }

    public Boolean getAddToHistory() {
        return this.addToHistory;
    }
}
