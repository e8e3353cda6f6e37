/*
 * Lets the user build an ordered list of fields. A tree on the left shows the fields of the source
 * attribute, a tree on the right shows the chosen list, and fields can be added by selection,
 * double-click, Enter, the add buttons, or by typing a name. The chosenFields list is the model
 * that the add, remove and move methods edit, and it is the input of the chosen viewer; each
 * change edits the list and then resets that input so the tree redraws. Widgets are built in
 * createDialogArea, and afterCreate fills both trees once they exist, so setSource and
 * setChosenFields can be called before the dialog opens.
 */
package t3.utils.gui.connection;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.layout.TreeColumnLayout;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.TreeViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.swt.widgets.TreeItem;

import t3.utils.shortcuts.ShortcutRegistry;
import t3.utils.keys.KeyBindings;
import t3.utils.actions.MenuAction;
import t3.utils.shortcuts.ShortcutTable;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.GridLayoutBuilder;
import t3.utils.swt.ToolBarFinder;
import app.utils.docsview.DocumentTreeContentProvider;
import t3.utils.document.DocumentAttribute;
import t3.utils.document.DocumentNode;
import t3.utils.document.FieldType;
import t3.utils.gui.LayoutFactory;

public class FieldChooserDialog extends AutoSizedDialog {

    /**
     * Ordered and may hold duplicates; its elements are DocumentNode instances, and
     * getChosenFields hands out this same list.
     */
    protected List chosenFields = new ArrayList();
    /**
     * Attribute whose fields feed the discovered tree; the add-all methods require it to be
     * non-null.
     */
    protected DocumentAttribute source;

    protected Text manualFieldText;
    protected Label discoveredLabel;

    /**
     * Stays null until createDiscoveredPane runs, which is how setSource tells whether the widgets
     * exist yet.
     */
    protected Tree discoveredTree = null;

    protected TreeViewer discoveredViewer = null;

    protected Tree chosenTree;
    protected TreeViewer chosenViewer;

    public FieldChooserDialog(final Shell parentShell, final DocumentAttribute mappingRoot) {
        super(parentShell);
        setTitle("Choose Fields");
        source = mappingRoot;
    }

    @Override protected Control createDialogArea(final Composite parent) {
        Composite area = (Composite) super.createDialogArea(parent);
        // Two-column grid: the first row holds the two captions, the second holds the discovered
        // and chosen panes, and the manual entry row comes after them.
        area.setLayoutData(GridDataBuilder.create()
            .align(SWT.FILL, SWT.FILL)
            .hint(600, 300)
            .grab(true, true)
            .build());
        area.setLayout(GridLayoutBuilder.create()
            .columns(2)
            .spacing(10, 10)
            .build());

        createLabels(area);
        createDiscoveredPane(area);
        createChosenPane(area);
        createManualEntry(area);
        return area;
    }

    protected void createLabels(Composite area) {
        discoveredLabel = new Label(area, SWT.NONE);
        discoveredLabel.setLayoutData(GridDataBuilder.create()
            .align(SWT.FILL, SWT.CENTER)
            .grab(false, false)
            .build());
        discoveredLabel.setText("Discovered Fields:");

        Label chosenLabel = new Label(area, SWT.NONE);
        chosenLabel.setText("Chosen Fields:");
    }

    /**
     * Returns the outer composite that holds the discovered tree and its button column.
     */
    protected Composite createDiscoveredPane(Composite area) {
        Composite composite = new Composite(area, SWT.NONE);
        composite.setLayoutData(GridDataBuilder.create()
            .align(SWT.FILL, SWT.FILL)
            .grab(true, true)
            .build());
        composite.setLayout(LayoutFactory.columns(2));

        Composite discoveredPane = new Composite(composite, SWT.NONE);
        discoveredPane.setLayoutData(GridDataBuilder.create()
            .align(SWT.FILL, SWT.FILL)
            .grab(true, true)
            .build());
        discoveredTree = (Tree) ToolBarFinder.TREE.create(discoveredPane);

        TreeColumn discoveredColumn = new TreeColumn(discoveredTree, SWT.NULL);
        discoveredColumn.setText("Fields");
        // The single weighted column fills the whole pane width through TreeColumnLayout.
        TreeColumnLayout layout = new TreeColumnLayout();
        layout.setColumnData(discoveredColumn, new ColumnWeightData(20));
        discoveredPane.setLayout(layout);

        discoveredViewer = new TreeViewer(discoveredTree);
        TreeViewerColumn column = new TreeViewerColumn(discoveredViewer, discoveredColumn);

        DocumentTreeContentProvider contentProvider = new DocumentTreeContentProvider();
        contentProvider.setIncludeFields(true);
        discoveredViewer.setContentProvider(contentProvider);
        column.setLabelProvider(new DocumentLabelProvider(this));

        // Enter adds the current selection, and the select-all action selects every item in this
        // tree only.
        ShortcutTable shortcutTable = new ShortcutTable();
        shortcutTable.bind(KeyBindings.enterKey())
            .run(this::addSelectedDiscovered);
        shortcutTable.bindAction(MenuAction.GENERAL_SELECT_ALL)
            .run(discoveredTree::selectAll);
        ShortcutRegistry.register(discoveredTree, shortcutTable);

        discoveredTree.addMouseListener(new DoubleClickListener(this));
        discoveredTree.setFocus();

        // Narrow column to the right of the discovered tree that holds the two add buttons.
        Composite fieldButtons = new Composite(composite, SWT.NONE);
        fieldButtons.setLayoutData(GridDataBuilder.create()
            .align(SWT.FILL, SWT.CENTER)
            .grab(false, true)
            .build());
        fieldButtons.setLayout(LayoutFactory.columns(1));

        Button moveRight = new Button(fieldButtons, SWT.PUSH);
        moveRight.setText(" > ");
        moveRight.setLayoutData(GridDataBuilder.create()
            .align(SWT.FILL, SWT.BOTTOM)
            .grab(false, false)
            .build());
        moveRight.addSelectionListener(new AddSelectedListener(this));

        Button moveAllRight = new Button(fieldButtons, SWT.PUSH);
        moveAllRight.setText(">>");
        moveAllRight.setLayoutData(GridDataBuilder.create()
            .align(SWT.FILL, SWT.TOP)
            .grab(false, false)
            .build());
        moveAllRight.addSelectionListener(new AddAllListener(this, fieldButtons, moveAllRight));

        return composite;
    }

    protected Composite createChosenPane(Composite area) {
        Composite composite = new Composite(area, SWT.NONE);
        composite.setLayoutData(GridDataBuilder.create()
            .align(SWT.FILL, SWT.FILL)
            .grab(true, true)
            .build());
        composite.setLayout(GridLayoutBuilder.create()
            .columns(2)
            .build());

        Composite chosenPane = new Composite(composite, SWT.NONE);
        // Spans three rows so the three buttons beside it stack in the second column.
        chosenPane.setLayoutData(GridDataBuilder.create()
            .align(SWT.FILL, SWT.FILL)
            .span(1, 3)
            .grab(true, true)
            .build());
        chosenTree = (Tree) ToolBarFinder.TREE.create(chosenPane);

        ShortcutTable shortcutTable = new ShortcutTable();
        shortcutTable.bindAction(MenuAction.GENERAL_REMOVE_ITEM)
            .run(this::removeSelectedChosen);
        shortcutTable.bindAction(MenuAction.GENERAL_SELECT_ALL)
            .run(chosenTree::selectAll);
        ShortcutRegistry.register(chosenTree, shortcutTable);

        TreeColumn column = new TreeColumn(chosenTree, SWT.NULL);
        column.setText("Field");
        TreeColumnLayout layout = new TreeColumnLayout();
        layout.setColumnData(column, new ColumnWeightData(20));
        chosenPane.setLayout(layout);

        chosenViewer = new TreeViewer(chosenTree);
        new TreeViewerColumn(chosenViewer, column);
        // Labels come from the viewer-level FieldLabelProvider rather than from the column.
        chosenViewer.setLabelProvider(new FieldLabelProvider(this));
        chosenViewer.setContentProvider(new ChosenContentProvider(this));

        Button moveUp = new Button(composite, SWT.PUSH);
        moveUp.setText("\u2191");
        moveUp.setLayoutData(GridDataBuilder.create()
            .align(SWT.FILL, SWT.BOTTOM)
            .grab(false, true)
            .build());
        moveUp.addSelectionListener(new ButtonSelectionHandler(this));

        Button remove = new Button(composite, SWT.PUSH);
        remove.setText(" \u2715 ");
        remove.setLayoutData(GridDataBuilder.create()
            .align(SWT.FILL, SWT.CENTER)
            .grab(false, false)
            .build());
        remove.addSelectionListener(new RemoveListener(this));

        Button moveDown = new Button(composite, SWT.PUSH);
        moveDown.setText("\u2193");
        moveDown.setLayoutData(GridDataBuilder.create()
            .align(SWT.FILL, SWT.TOP)
            .grab(false, true)
            .build());
        moveDown.addSelectionListener(new CancelSelectionHandler(this));

        return chosenPane;

    }

    private void createManualEntry(Composite area) {
        Composite composite = new Composite(area, SWT.NONE);
        // Spans the width below both panes; its three columns hold the caption, the text box and
        // the Add button.
        composite.setLayoutData(GridDataBuilder.create()
            .align(SWT.FILL, SWT.FILL)
            .span(3, 1)
            .grab(true, false)
            .build());
        composite.setLayout(GridLayoutBuilder.create()
            .columns(3)
            .margins(0, 0, 16, 0)
            .spacing(0, 0)
            .build());

        Label label = new Label(composite, SWT.NULL);
        label.setText("Add a field manually: ");

        manualFieldText = (Text) ToolBarFinder.TEXT.create(composite);
        manualFieldText.setLayoutData(GridDataBuilder.create()
            .align(SWT.FILL, SWT.CENTER)
            .grab(true, false)
            .build());
        ShortcutTable shortcutTable = new ShortcutTable();
        // Enter adds the typed field and then clears the box, so the next name starts empty.
        shortcutTable.bind(KeyBindings.enterKey())
            .run(() -> {
                addManualField();
                manualFieldText.setText("");
            });
        manualFieldText.addKeyListener(ShortcutRegistry.keyListener(shortcutTable));

        Button button = new Button(composite, SWT.PUSH);
        button.setText("Add");
        button.addSelectionListener(new AddManualListener(this));
    }

    @Override protected void afterCreate() {
        TreeViewer viewer = discoveredViewer;
        // Inputs are set only here, once the viewers exist. The discovered tree shows
        // getFields(true) of the source, or nothing when the source is null.
        viewer.setInput(source == null ? null : source.getFields(true));
        chosenViewer.setInput(chosenFields);

        chosenViewer.refresh(true);
        discoveredViewer.refresh(true);
    }

    /**
     * Blank text is ignored, but the name keeps the untrimmed text, so '  id ' becomes a node
     * named '  id ' of unknown type. The new node is then selected and revealed.
     */
    final void addManualField() {
        if (manualFieldText.getText()
            .trim()
            .isEmpty()) {
            return;
        }
        DocumentNode node = new DocumentNode(manualFieldText.getText(), FieldType.UNKNOWN);
        chosenFields.add(node);
        chosenViewer.setInput(chosenFields);
        chosenViewer.setSelection(new StructuredSelection(node), true);
    }

    /**
     * Adds each selected discovered item whose data is a DocumentNode and skips all other items;
     * it does not check whether the node is already chosen.
     */
    final void addSelectedDiscovered() {

        TreeItem[] selected = discoveredTree.getSelection();
        if (selected == null || selected.length == 0) {
            return;
        }
        for (TreeItem item : selected) {
            if (item.getData() instanceof DocumentNode) {
                DocumentNode node = (DocumentNode) item.getData();
                chosenFields.add(node);
            }
        }
        chosenViewer.setInput(chosenFields);
        chosenViewer.refresh(true);
    }

    /**
     * Appends every field of the source, passing simple through to getFields; requires source to
     * be set.
     */
    final void addAllFields(boolean simple) {
        for (DocumentNode node : source.getFields(simple)) {
            chosenFields.add(node);

        }
        chosenViewer.setInput(chosenFields);
    }

    /**
     * Same as addAllFields(true), which matches what the discovered tree shows.
     */
    final void addAllDiscovered() {
        for (DocumentNode node : source.getFields(true)) {
            chosenFields.add(node);
        }
        chosenViewer.setInput(chosenFields);
    }

    /**
     * For each selected row, removes the first list element equal to that row's data.
     */
    final void removeSelectedChosen() {
        for (TreeItem item : chosenTree.getSelection()) {
            chosenFields.remove(item.getData());
        }
        chosenViewer.setInput(chosenFields);
    }

    /**
     * Returns the list position of the first selected row, matched by identity, or -1 when nothing
     * is selected or the node is not in the list.
     */
    private int indexOfSelectedChosen() {
        TreeItem[] selected = chosenTree.getSelection();

        if (selected == null || selected.length == 0) {
            return -1;
        }

        // Only the first selected item is considered.
        DocumentNode node = (DocumentNode) selected[0].getData();
        for (int i = 0; i < chosenFields.size(); i++) {
            if (chosenFields.get(i) == node) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Swaps the selected node with its predecessor. For [a, b, c] with c selected, removal leaves
     * [a, b], and reinsertion at index 1 gives [a, c, b]. Nothing happens at the top of the list
     * or when nothing is selected.
     */
    final void moveChosenUp() {
        int idx = indexOfSelectedChosen();
        if (idx < 0) {
            return;
        }
        if (idx == 0) {
            return;
        }
        DocumentNode temp = (DocumentNode) chosenFields.get(idx);
        chosenFields.remove(idx);
        chosenFields.add(idx - 1, temp);
        chosenViewer.setInput(chosenFields);
    }

    /**
     * Mirror of moveChosenUp: [a, b, c] with a selected becomes [b, a, c], and the last element
     * stays in place.
     */
    final void moveChosenDown() {
        int idx = indexOfSelectedChosen();
        if (idx < 0) {
            return;
        }
        if (idx == chosenFields.size() - 1) {
            return;
        }
        DocumentNode temp = (DocumentNode) chosenFields.get(idx);
        chosenFields.remove(idx);
        chosenFields.add(idx + 1, temp);
        chosenViewer.setInput(chosenFields);
    }

    /**
     * Replaces the list contents with unknown-type nodes built from the given strings, so every
     * element must be a String. The chosen viewer is not refreshed here.
     */
    public void setChosenFields(List list) {
        chosenFields.clear();
        for (Iterator itr = list.iterator(); itr.hasNext();) {
            String s = (String) itr.next();
            DocumentNode node = new DocumentNode(s, FieldType.UNKNOWN);
            chosenFields.add(node);
        }
    }

    /**
     * Can be called before the dialog area exists; in that case only the field is stored, and
     * afterCreate applies it later.
     */
    public void setSource(DocumentAttribute rootNode) {
        source = rootNode;
        if ((discoveredTree == null) || (discoveredTree.isDisposed())) {
            return;
        }

        discoveredViewer.setInput(rootNode == null ? null : rootNode.getFields(true));
    }

    @Override protected void createButtonsForButtonBar(final Composite parent) {
        // OK is the default button, and Cancel follows it.
        createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
        createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
    }

    public List getChosenFields() {
        return chosenFields;
    }

}
