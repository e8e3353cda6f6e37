/*
 * Collects a name and a type for a new schema field in one of two modes chosen by radio buttons: a
 * blank field whose type comes from a combo, or a field based on a node picked from the schema
 * tree with an optional type change. The name is checked against the existing fields on every edit
 * and tree selection, a warning label is shown for a duplicate, and the OK button is enabled only
 * when the active mode has what it needs. A filter box marks matching tree nodes and their
 * ancestors, and a viewer filter hides unmarked nodes while filtering is on. On OK, collectResult
 * copies the inputs into fields that the getters return.
 */
package t3.eldanex.gui.panel.dialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Stack;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.layout.TreeColumnLayout;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.TreeViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;

import t3.utils.document.DocumentAttribute;
import t3.utils.document.DocumentNode;
import t3.utils.document.FieldType;
import t3.utils.gui.AppFont;
import t3.utils.gui.FontUtil;
import t3.utils.gui.PlaceholderText;
import t3.utils.gui.TypeComboBox;
import t3.utils.gui.connection.AutoSizedDialog;
import t3.utils.gui.icons.IconKey;
import t3.utils.gui.icons.IconRegistry;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.GridLayoutBuilder;
import t3.utils.swt.SwtUtils;
import t3.utils.swt.ToolBarFinder;

/**
 * Modal dialog prompting user to enter the name and type of a new field for the schema.
 */
public class AddFieldDialog extends AutoSizedDialog {

   /**
    * Written by the filter box listener and read by FieldVisibilityFilter; true only while the
    * filter text is non-empty.
    */
   boolean filtering = false;

   /**
    * Both combos are built from this array: the blank combo holds the types themselves, the
    * change-type combo their descriptions after a leading "Do not change" entry.
    */
   private final FieldType[] selectableTypes = FieldType.getSelectableTypes();

   private String fieldName = null;
   /**
    * Results, written by collectResult on OK; before that the name is null and the type is STRING.
    */
   private FieldType fieldType = FieldType.STRING;

   /**
    * Stays null in blank mode; in schema mode it is the first selected tree element when that
    * element is a DocumentNode.
    */
   private DocumentNode targetField = null;

   private Text hiddenText = null;
   private final DocumentAttribute schemaRoot;
   private TreeViewer treeViewer;
   Tree tree;
   /**
    * Package-private so helper classes in this package, such as CreateBlankListener, can read and
    * toggle these widgets.
    */
   Button addFromSchemaButton;
   Button createBlankButton;
   TypeComboBox blankTypeCombo;
   TypeComboBox changeTypeCombo;
   /**
    * Names already in the target collection, compared by List.contains, that is by equals, against
    * the raw text of the name box, so matching is exact and case-sensitive.
    */
   private final List existingFields;
   private CLabel errorLabel;
   private PlaceholderText fieldNameInput;

   /**
    * The root's children become the tree's top-level nodes; the root itself is never shown.
    */
   public AddFieldDialog(Shell parentShell, DocumentAttribute root, List existingFields) {
      super(parentShell);
      this.schemaRoot = root;
      this.existingFields = existingFields;
   }

   @Override
   protected Control createDialogArea(Composite parent) {
      Composite container = new Composite(parent, SWT.NONE);
      container.setLayoutData(GridDataBuilder.fillDefaults()
              .align(SWT.FILL, SWT.FILL)
              .grab(true, true)
              .minSize(450, 100)
              .hint(SWT.DEFAULT, 400)
              .create());

      container.setLayout(GridLayoutBuilder.fillDefaults()
              .numColumns(1)
              .equalWidth(false)
              .margins(10, 10)
              .spacing(10, 10)
              .create());

      Label label = new Label(container, SWT.NONE);
      label.setText("Select field name:");

      fieldNameInput = new PlaceholderText(container, "Type here the field name");
      fieldNameInput.setLayoutData(GridDataBuilder.fillDefaults()
              .align(SWT.FILL, SWT.FILL)
              .grab(true, false)
              .create());
      // Every edit of the name reruns the duplicate check and the OK state.
      fieldNameInput.addTextChangeListener(this::updateOkButton);

      SwtUtils.addSpacer(container);

      fieldNameInput.setFocus();

      // Create blank field section.
      createBlankFieldSection(container);

      // Add field from source field section.
      createExistingFieldSection(container);

      errorLabel = new CLabel(container, SWT.WRAP);
      errorLabel.setFont(FontUtil.getFont(AppFont.DIALOG_ERROR_MESSAGE_FONT, Display.getDefault()));
      errorLabel.setLayoutData(GridDataBuilder.fillDefaults()
         .grab(true, false)
         .hint(SWT.DEFAULT, 15)
         .align(SWT.FILL, SWT.BEGINNING)
         .create());
      // Starts hidden; validateFieldName shows it with a warning icon for a duplicate name and
      // hides it again otherwise.
      errorLabel.setVisible(false);

      // Set default selections.
      createBlankButton.setSelection(true);
      // SWT's setSelection sends no selection event, so each radio's listener is notified by hand
      // to apply that section's initial enabled state.
      createBlankButton.notifyListeners(SWT.Selection, null);

      addFromSchemaButton.setSelection(false);
      addFromSchemaButton.notifyListeners(SWT.Selection, null);

      // Sets the initial error label for blank mode, the default; OK state is set once buttons exist.
      updateOkButton();

      return container;
   }

   /**
    * Returns false only for a name found in existingFields, and as a side effect shows or clears
    * the error label, so callers need not touch it.
    */
   private boolean validateFieldName() {
      String fieldName = fieldNameInput.getTextControl().getText();

      if (existingFields.contains(fieldName)) {
         errorLabel.setText("The field '" + fieldName + "' already exists in the target collection.");
         errorLabel.setImage(IconRegistry.getImage(IconKey.Warning));
         errorLabel.setVisible(true);
         return false;
      }

      // clear up the label at the end.
      errorLabel.setText("");
      errorLabel.setVisible(false);

      return true;
   }

   private void createExistingFieldSection(Composite container) {

      addFromSchemaButton = new Button(container, SWT.RADIO);
      addFromSchemaButton.setText("Add new field from reschema source:");

      Composite containerCollectionField = new Composite(container, SWT.NONE);
      containerCollectionField.setLayoutData(GridDataBuilder.fillDefaults()
              .align(SWT.FILL, SWT.FILL)
              .grab(true, true)
              .create());

      containerCollectionField.setLayout(GridLayoutBuilder.fillDefaults()
              .numColumns(2)
              .extendedMargins(10, 0, 0, 0)
              .equalWidth(false)
              .create());

      final PlaceholderText filterInput = new PlaceholderText(containerCollectionField, "Click here to filter fields", SWT.SEARCH | SWT.ICON_SEARCH);
      filterInput.setToolTipText("Filter fields by name.");
      filterInput.setLayoutData(GridDataBuilder.swtDefaults()
              .span(2, 1)
              .grab(true, false)
              .create());

      filterInput.addTextChangeListener(() -> {
         // Set before the walk so the viewer filter already sees the new mode when refresh runs
         // below.
         filtering = !filterInput.getTextControl().getText().isEmpty();
         String filterText = filterInput.getTextControl().getText();
         // Iterative depth-first walk with an explicit stack that visits every node under the
         // root.
         Stack stack = new Stack();
         stack.addAll(schemaRoot.getChildren());
         List<DocumentNode> filteredItems = new ArrayList<>();
         while (!stack.empty()) {
            DocumentNode node = (DocumentNode) stack.pop();
            // Every node is unmarked, even when not filtering, so marks from an earlier filter
            // text never linger.
            node.setMarked(false);
            // now evaluate if node matches.
            if (node.hasChildren()) {
               stack.addAll(node.getChildren());
            }

            if (filtering) {
               // A case-sensitive substring test on the node name: the filter "id" matches
               // "userId" but not "ID".
               if (node.getName().contains(filterText)) {
                  filteredItems.add(node);
               }
            }
         }
         if (filtering) {
            // Marks each match and every ancestor up the parent chain, so the viewer filter keeps
            // the path down to the match; a match c under b under a marks c, b and a.
            for (DocumentNode filteredItem : filteredItems) {
               filteredItem.setMarked(true);
               DocumentNode parent = filteredItem.getParent();
               while (parent != null) {
                  parent.setMarked(true);
                  parent = parent.getParent();
               }
            }
         }
         // refresh reapplies FieldVisibilityFilter to the new marks, and expandAll then reveals
         // matches nested inside collapsed parents.
         treeViewer.refresh();
         treeViewer.expandAll();
      });

      createTreeSection(containerCollectionField);

      Label label = new Label(containerCollectionField, SWT.NONE);
      label.setText("Change field type:");

      ArrayList fieldDescriptions = new ArrayList();
      // Index 0 is the sentinel that collectResult maps to FieldType.UNKNOWN; the remaining
      // entries are type descriptions.
      fieldDescriptions.add("Do not change");
      fieldDescriptions.addAll(Arrays
              .stream(selectableTypes)
              .map(FieldType::getDescription)
              .collect(Collectors.toList()));

      // Values are the description strings themselves, which is why collectResult casts this
      // combo's selection to String.
      changeTypeCombo = new TypeComboBox(containerCollectionField, fieldDescriptions,
              (Function<String, String>) String::toString);
      changeTypeCombo.setLayoutData(GridDataBuilder.fillDefaults()
              .align(SWT.FILL, SWT.FILL)
              .grab(true, false)
              .create());

      // Registered last because the listener receives the filter box created above.
      addFromSchemaButton.addSelectionListener(new AddFromSchemaListener(this, filterInput));
   }

   private TreeViewer createTreeSection(Composite parent) {

      Composite treeContainer = new Composite(parent, SWT.NONE);
      tree = (Tree) ToolBarFinder.TREE.create(treeContainer);
      tree.setHeaderVisible(false);
      treeViewer = new TreeViewer(tree);

      TreeViewerColumn fieldsColumn = new TreeViewerColumn(treeViewer, SWT.LEAD);
      fieldsColumn.setLabelProvider(new TreeLabelProvider(this));
      fieldsColumn.getColumn().setWidth(100);

      TreeColumnLayout treeColumnLayout = new TreeColumnLayout();
      // The only column takes the full width, with weight 1 and a minimum width of 40 pixels.
      treeColumnLayout.setColumnData(fieldsColumn.getColumn(), new ColumnWeightData(1, 40));
      treeContainer.setLayout(treeColumnLayout);

      // create tree container
      treeContainer.setLayoutData(GridDataBuilder.fillDefaults()
              .grab(true, true)
              .span(2, 1)
              .align(SWT.FILL, SWT.FILL)
              .create());

      // Create content provider
      treeViewer.setContentProvider(new TreeContentProvider(this));
      // populate input
      treeViewer.setInput(schemaRoot
              .getChildren()
              .toArray(new DocumentNode[0]));

      treeViewer.expandAll();

      // Added after the input is set; it passes every node until filtering turns on.
      treeViewer.addFilter(new FieldVisibilityFilter(this));

      // Selecting or clearing a tree node rechecks OK, since schema mode needs a selection.
      treeViewer.addSelectionChangedListener(event -> {
         updateOkButton();
      });

      treeViewer.refresh();
      return treeViewer;
   }

   private void createBlankFieldSection(Composite container) {
      // Blank field section radio button
      createBlankButton = new Button(container, SWT.RADIO);
      createBlankButton.setText("Create blank new field:");

      // Blank field section container
      final Composite containerBlankField = new Composite(container, SWT.NONE);
      containerBlankField.setLayoutData(GridDataBuilder.fillDefaults()
              .align(SWT.FILL, SWT.FILL)
              .grab(true, false)
              .create());

      containerBlankField.setLayout(GridLayoutBuilder.fillDefaults()
              .numColumns(2)
              .extendedMargins(10, 0, 0, 0)
              .equalWidth(false)
              .create());

      // blank field section contents
      Label lblFieldType = new Label(containerBlankField, SWT.NONE);
      lblFieldType.setText("Select field type:");

      // Values are FieldType constants shown by description, which is why collectResult casts this
      // combo's selection to FieldType.
      blankTypeCombo = new TypeComboBox(containerBlankField, Arrays.asList(selectableTypes),
              (Function<FieldType, String>) FieldType::getDescription);
      blankTypeCombo.setLayoutData(GridDataBuilder.fillDefaults()
              .align(SWT.FILL, SWT.FILL)
              .grab(true, false)
              .create());

      createBlankButton.addSelectionListener(new CreateBlankListener(this));
   }

   public String getFieldName() {
      return fieldName;
   }

   public FieldType getFieldType() {
      return fieldType;
   }

   /**
    * Null in blank mode and before OK; in schema mode, the tree node the new field is based on.
    */
   public DocumentNode getSelectedField() {
      return targetField;
   }

   @Override
   protected void configureShell(Shell shell) {
      super.configureShell(shell);
      shell.setText("Add new field");
   }

   @Override
   protected Control createContents(Composite parent) {
      // The OK button exists only after super.createContents, so this is the first call that can
      // set its enabled state.
      Control contents = super.createContents(parent);
      updateOkButton();
      return contents;
   }

   @Override
   protected void okPressed() {
      // collectResult always returns true as written, so an enabled OK always closes the dialog.
      if (collectResult()) {
         super.okPressed();
      }
   }

   final void updateOkButton() {
      // Null while the dialog area is being built, because JFace creates the button bar after
      // createDialogArea.
      Button okButton = getButton(IDialogConstants.OK_ID);

      // The duplicate check runs first, so a name already present blocks OK in both modes.
      if (!validateFieldName()) {
         okButton.setEnabled(false);
         return;
      }

      // Blank mode needs only a non-empty name, while schema mode also needs a tree selection; for
      // example, the name "total" with no tree node selected leaves OK disabled.
      if (okButton != null) {
         // validate input based on source
         if (createBlankButton.getSelection()) {
            // enabled if there is a field name
            okButton.setEnabled(!fieldNameInput.getTextValue().orElse("").isEmpty());
         }
         else {
            // enabled if there is a selected document attribute and not empty field name
            IStructuredSelection structuredSelection = treeViewer.getStructuredSelection();
            okButton.setEnabled(!structuredSelection.isEmpty() && !fieldNameInput.getTextValue().orElse("").isEmpty());
         }
      }
   }

   /**
    * The selected radio decides which inputs are read; both modes take the name straight from the
    * text control.
    */
   protected boolean collectResult() {
      if (createBlankButton.getSelection()) {
         // this should be enabled only if there is a name here.
         fieldName = fieldNameInput.getTextControl().getText();

         fieldType = (FieldType) blankTypeCombo.getSelectedValue();
         targetField = null;
      } else {
         // this should be enabled only if there is a name here.
         fieldName = fieldNameInput.getTextControl().getText();

         String typeDescription = (String) changeTypeCombo.getSelectedValue();

         // The sentinel entry becomes FieldType.UNKNOWN; any other entry is a description passed
         // to FieldType.fromString.
         if (typeDescription.equals("Do not change")) {
            fieldType = FieldType.UNKNOWN;
         }
         else {
            fieldType = FieldType.fromString(typeDescription);
         }

         Object firstElement = treeViewer.getStructuredSelection().getFirstElement();
         // If the first element is missing or not a DocumentNode, targetField keeps its previous
         // value, which is null on a first OK.
         if (firstElement instanceof DocumentNode) {
            targetField = (DocumentNode) firstElement;
         }
      }

      return true;
   }

}
