package eldanex.gui.datamasking.datamaskinggui.datamaskingtab;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;

import app.eldanex.gui.ActionGroupBuilder;
import app.eldanex.gui.MenuHelper;
import t3.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.commands.PresetCommand;
import t3.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.commands.ResetCommand;
import t3.utils.document.FieldType;
import t3.utils.sqlexport.model.MongoType;

/**
 * The masking rule editor of the Data Masking tab: the field tree of the unit shown with its
 * filter, buttons for the actions on the selected field (enabled by {@link MaskingPermissions}),
 * and the editor of the field's technique per type with a live preview. The commands of its
 * buttons and menu run on the tab, which keeps them in the undo history.
 */
class MaskingRuleEditor extends Composite {

    /** Runs the commands of the editor on the rules of the unit shown. */
    final TabContext commands;
    /** Reads the fields of the unit shown again from its collection. */
    final TabContext refresher;
    final TreeViewer viewer;
    final FieldMaskingEditor editor;
    final MaskingPermissions permissions = new MaskingPermissions(this);
    final Combo filterCombo;
    final Button editButton;
    final Button addChildButton;
    final Button addSiblingButton;
    final Button removeButton;
    final Button moveUpButton;
    final Button moveDownButton;
    private final SelectionEnablerListener enabler = new SelectionEnablerListener(this);
    private MaskingMethod rules;

    MaskingRuleEditor(Composite parent, TabContext tab) {
        super(parent, SWT.NONE);
        // The tab serves both as the command runner and as the refresher.
        this.commands = tab;
        this.refresher = tab;
        setLayout(new GridLayout(2, false));

        Composite filter = new Composite(this, SWT.NONE);
        filter.setLayout(new GridLayout(2, false));
        filter.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
        new Label(filter, SWT.NONE).setText("Show:");
        filterCombo = new Combo(filter, SWT.READ_ONLY);
        // The items follow enum order, so a combo index is the FilterMode ordinal, as show and
        // getFilterMode expect.
        for (FilterMode mode : FilterMode.values()) {
            filterCombo.add(mode.getDescription());
        }
        filterCombo.select(0);
        filterCombo.addSelectionListener(new SelectionActionListener(tab));

        viewer = new TreeViewer(this, SWT.BORDER | SWT.FULL_SELECTION);
        viewer.getTree().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        viewer.setContentProvider(new FieldTreeContentProvider());
        viewer.setLabelProvider(new ColumnLabelProvider() {
            @Override
            public String getText(Object element) {
                if (element instanceof MaskingVisitor field) {
                    List<String> rules = new ArrayList<>();
                    for (FieldMasking masking : field.getFieldMaskings()) {
                        rules.add(masking.getMongoType() + ": " + masking.getDisplayText());
                    }
                    // The label is the name followed by one "type: technique" entry per type in
                    // brackets. A field with no types shows its name alone.
                    return field.getName() + (rules.isEmpty() ? "" : "  [" + String.join(", ", rules) + "]");
                }
                return element instanceof MaskingMethod method ? method.node.toString() : String.valueOf(element);
            }
        });
        viewer.addSelectionChangedListener(enabler);
        Menu menu = new Menu(viewer.getTree());
        menu.addMenuListener(new MenuShownListener(tab, menu));
        viewer.getTree().setMenu(menu);

        Composite actions = new Composite(this, SWT.NONE);
        actions.setLayout(new GridLayout(1, true));
        actions.setLayoutData(new GridData(SWT.FILL, SWT.TOP, false, false));
        editButton = button(actions, "Edit");
        editButton.addSelectionListener(new ActionSelectionListener(tab));
        addChildButton = button(actions, "Add child field");
        addChildButton.addListener(SWT.Selection, e -> addField(true));
        addSiblingButton = button(actions, "Add field");
        addSiblingButton.addListener(SWT.Selection, e -> addField(false));
        removeButton = button(actions, "Remove masking");
        removeButton.addSelectionListener(new MenuSelectionAdapter(this));
        moveUpButton = button(actions, "Move up");
        moveUpButton.addListener(SWT.Selection, e -> move(-1));
        moveDownButton = button(actions, "Move down");
        moveDownButton.addListener(SWT.Selection, e -> move(1));

        editor = new FieldMaskingEditor(this);
        editor.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 2, 1));
        // The editor gets null when the root is selected or nothing is.
        viewer.addSelectionChangedListener(e -> editor.show(rules, selectedField().orElse(null)));

        Composite bottom = new Composite(this, SWT.NONE);
        bottom.setLayout(new GridLayout(5, false));
        bottom.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
        button(bottom, "Apply").addSelectionListener(new ButtonSelectionListener(this));
        button(bottom, "Cancel").addSelectionListener(new EditCancelListener(editor));
        button(bottom, "Preset").addSelectionListener(new PresetSelectionAdapter(this));
        button(bottom, "Reset").addSelectionListener(new ResetSelectionAdapter(this));
        button(bottom, "Refresh fields").addSelectionListener(new RefreshSelectionAdapter(this));
        // The editor starts empty, with the filter combo disabled.
        show(null);
    }

    private static Button button(Composite parent, String text) {
        Button button = new Button(parent, SWT.PUSH);
        button.setText(text);
        button.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        return button;
    }

    /**
     * Shows the rules of a unit, or none. When they are the rules already shown, the field selected
     * stays selected, found again by its path.
     */
    void show(MaskingMethod shown) {
        // The path is read before rules is replaced. It is kept only when the same object is shown
        // again.
        String path = shown == rules ? selectedField().map(f -> f.getCollection().getPath()).orElse(null) : null;
        rules = shown;
        // Wrapping the configuration in an array makes it the single top node of the tree.
        viewer.setInput(shown == null ? null : new MaskingMethod[] {shown});
        viewer.expandAll();
        filterCombo.select(shown == null ? 0 : shown.getFilterMode().ordinal());
        filterCombo.setEnabled(shown != null);
        // A path is set only when shown is the unchanged, non-null rules.
        Optional<MaskingVisitor> field = path == null ? Optional.empty() : shown.find(path);
        // The tree is fully expanded first, so the restored field can be revealed.
        viewer.setSelection(field.isPresent() ? new StructuredSelection(field.get()) : StructuredSelection.EMPTY, true);
    }

    /** Shows the rules again after they changed. */
    void refresh() {
        viewer.refresh();
        editor.refresh();
        // The buttons are updated from the current selection even when refresh leaves it
        // unchanged.
        enabler.selectionChanged(new SelectionChangedEvent(viewer, viewer.getSelection()));
    }

    /** The node selected in the field tree: a field, or the group of the top-level fields. */
    MaskingNode selectedNode() {
        Object element = viewer.getStructuredSelection().getFirstElement();
        if (element instanceof MaskingMethod method) {
            // The top node stands for the configuration's root group.
            return method.node;
        }
        return element instanceof MaskingNode node ? node : null;
    }

    Optional<MaskingVisitor> selectedField() {
        return selectedNode() instanceof MaskingVisitor field ? Optional.of(field) : Optional.empty();
    }

    FilterMode getFilterMode() {
        // getSelectionIndex returns -1 with no selection, which maps to the first mode.
        return FilterMode.values()[Math.max(0, filterCombo.getSelectionIndex())];
    }

    /** Fills the context menu of the field tree with the actions the selected field allows. */
    static void populateMenu(TabContext tab, Menu menu) {
        MaskingRuleEditor editor = tab.ruleEditor;
        // The menu is emptied and rebuilt on each call, so it reflects the current selection.
        MenuHelper.clear(menu);
        // An EnumMap iterates in MaskingAction order, so the menu follows that order rather than
        // the order of the puts.
        Map<MaskingAction, Button> buttons = new EnumMap<>(MaskingAction.class);
        buttons.put(MaskingAction.EDIT_MASKING, editor.editButton);
        buttons.put(MaskingAction.ADD_CHILD, editor.addChildButton);
        buttons.put(MaskingAction.ADD_SIBLING, editor.addSiblingButton);
        buttons.put(MaskingAction.REMOVE_MASKING, editor.removeButton);
        buttons.put(MaskingAction.MOVE_UP, editor.moveUpButton);
        buttons.put(MaskingAction.MOVE_DOWN, editor.moveDownButton);
        ActionGroupBuilder groupBuilder = new ActionGroupBuilder();
        buttons.forEach((action, button) -> groupBuilder.addActionWithFlag(button.getText(),
                editor.permissions.isAllowed(action), () -> button.notifyListeners(SWT.Selection, new Event())));
        groupBuilder.reset();
        groupBuilder.addActionWithFlag("Apply preset", editor.selectedField().isPresent(),
                () -> tab.execute(PresetCommand.INSTANCE));
        groupBuilder.addActionWithFlag("Reset masking", editor.rules != null, () -> tab.execute(ResetCommand.INSTANCE));
        MenuHelper.populate(menu, groupBuilder);
    }

    /** Adds a field by name, below the selected node or beside it; its values are taken as strings. */
    private void addField(boolean below) {
        MaskingNode selected = selectedNode();
        if (selected == null) {
            return;
        }
        MaskingNode parent = below ? selected : selected.getParent();
        InputDialog dialog = new InputDialog(getShell(), below ? "Add Child Field" : "Add Field", "Field name:", "",
                name -> name.isBlank() || name.contains(".") ? "Enter a field name without dots"
                        : existing(parent, name) ? "The field exists" : null);
        if (dialog.open() != Window.OK) {
            return;
        }
        // The name is trimmed, as in the duplicate check, so " a " becomes "a".
        String name = dialog.getValue().trim();
        // The parent is either the root group or a field.
        MaskingVisitor field = parent instanceof GroupNode group ? group.child(name) : ((MaskingVisitor) parent).child(name);
        // The entry is not marked as detected, so the field counts as added by hand and Remove
        // deletes it.
        field.addFieldMasking(FieldMasking.create(MongoType.of(FieldType.STRING), MaskingType.NOT_MASKED, false));
        // Notifying through the rules lets the tab record and show the change.
        rules.notifyObservers();
        viewer.expandAll();
        viewer.setSelection(new StructuredSelection(field), true);
    }

    private static boolean existing(MaskingNode parent, String name) {
        return parent.getChildren().stream().anyMatch(c -> c instanceof MaskingVisitor v && v.getName().equals(name.trim()));
    }

    /** Moves the selected field up or down among the fields beside it. */
    private void move(int offset) {
        MaskingNode node = selectedNode();
        List siblings = node.getParent().getChildren();
        int index = siblings.indexOf(node);
        // index + offset stays in range only because MOVE_UP and MOVE_DOWN are disabled at the
        // ends. Otherwise swap throws.
        Collections.swap(siblings, index, index + offset);
        rules.notifyObservers();
        viewer.setSelection(new StructuredSelection(node), true);
    }

    /** Leaves the selected field unmasked; a field added by hand is removed. */
    void removeMasking() {
        MaskingVisitor field = selectedField().orElse(null);
        if (field == null) {
            return;
        }
        // Fields added by hand are deleted. Detected fields stay in the tree with every type not
        // masked.
        if (MaskingPermissions.isAddedByHand(field)) {
            field.getParent().getChildren().remove(field);
        } else {
            field.getFieldMaskings().forEach(masking -> masking.setMasking(MaskingType.NOT_MASKED));
        }
        rules.notifyObservers();
    }

    /**
     * Masks each type of the selected field with its preset technique, with the preset settings:
     * the first technique listed for the type that changes the value itself, or shuffling where
     * the type has none.
     */
    void applyPreset() {
        selectedField().ifPresent(field -> {
            for (FieldMasking masking : field.getFieldMaskings()) {
                List<MaskingType> techniques = MaskingHelper.techniquesFor(masking.getMongoType());
                // If a type lists NOT_MASKED, SHUFFLING and STRING_SUBSTITUTION,
                // STRING_SUBSTITUTION is chosen. If it lists only the first two, SHUFFLING is
                // chosen.
                masking.setMasking(techniques.stream()
                        .filter(t -> t != MaskingType.NOT_MASKED && t != MaskingType.SHUFFLING).findFirst()
                        .orElse(techniques.contains(MaskingType.SHUFFLING) ? MaskingType.SHUFFLING : MaskingType.NOT_MASKED));
                // The settings go back to the defaults of a new MaskingConfiguration.
                masking.setConfiguration(new MaskingConfiguration());
            }
            rules.notifyObservers();
        });
    }

    /** Leaves every field of the rules shown unmasked. */
    void reset() {
        // Only the fields that getMasks returns are reset.
        for (Object mask : rules.getMasks()) {
            ((MaskingVisitor) mask).getFieldMaskings().forEach(masking -> masking.setMasking(MaskingType.NOT_MASKED));
        }
        rules.notifyObservers();
    }
}
