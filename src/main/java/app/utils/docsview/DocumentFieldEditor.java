/*
 * Static UI entry points for changing a document shown in the view: renaming, adding and editing
 * fields, adding and removing array elements, and re-querying a field. Each entry unpacks the
 * connection, namespace, view callback, shell and controller from one DocsViewConfig and checks
 * the target node where needed. It then opens a dialog bound to the collection's history context
 * and, on OK, passes the dialog's choices to the matching DocsController method, whose result it
 * returns. A cancelled dialog or a failed check returns false, or null for editDocumentField,
 * without calling the controller. The rename, add-element and query entries stop first with a
 * read-only notice when the controller is read-only.
 */
package app.utils.docsview;

import com.google.common.base.Strings;

import java.util.List;
import java.util.Optional;
import java.util.function.Function;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Shell;
import org.pmw.tinylog.Logger;

import t3.collection.history.HistoryOptions;
import app.utils.DocsOptions;
import app.utils.DocumentMessages;
import app.utils.connman.MongoServerConnection;
import t3.utils.docsview.dialogs.AddElementDialog;
import t3.utils.docsview.dialogs.AddFieldDialog;
import t3.utils.docsview.dialogs.RenameFieldDialog;
import t3.utils.docsview.edit.EditValueDialog;
import t3.utils.docsview.edit.RemoveElementDialog;
import t3.utils.docsview.dialogs.ReplaceChoiceDialog;
import t3.utils.docsview.dialogs.ReplaceChoiceDialogBuilder;
import t3.utils.document.DocumentElement;
import t3.utils.document.DocumentNode;
import t3.utils.document.FieldType;
import t3.utils.document.MessageNode;
import t3.utils.gui.connection.MessageDialogs;
import app.utils.hex.JsonDocumentReader;
import app.utils.hex.MongoConverter;

public final class DocumentFieldEditor {
	private DocumentFieldEditor() { 
	}

    /**
     * Renames a field that sits directly in a MessageNode with a reference value. The dialog
     * supplies the new name and scope, and any overwrite warning must be confirmed before the
     * controller renames. Returns false on any refusal or cancel.
     */
    public static boolean renameField(DocsViewConfig bd, DocumentNode field, String suggested) {
    	MongoServerConnection connection = bd.connection();
    	String database = bd.database();
    	String collection = bd.collection();
    	DocumentsViewCallback view = bd.listener();
    	Shell shell = bd.shell();
    	DocsController controller = bd.host();
    	DocsOptions textFormatter = bd.textFormatter();
    	
        // ensureWritable returns true when the host is read-only, after it has shown the notice,
        // so true here means stop.
        if (ensureWritable(bd))
        	return false;
        
        final String label = "Rename Field";
        final DocumentNode root = field.getParent();
        if (!(root != null && root instanceof MessageNode)) {
            MessageDialogs.showErrorDialog(shell, label, "Field has no Object parent");
            return false;
        }
        
        // A parent without a reference value is refused with the _id-excluded message.
        if (root.getReferenceValue() == null) {
            MessageDialogs.showErrorDialog(shell, label, "_id field is currently excluded.");
            return false;
        }
        
        HistoryOptions ctx = ExecutorFactory.forCollection(connection, database, collection);
        boolean isDocument = field.getDocument() != null;
        RenameFieldDialog ctxDlg = new RenameFieldDialog(shell, textFormatter);
        ctxDlg.setExecutionContext(ctx);
        // The first flag is true only when the field has no document of its own (getDocument() is
        // null) and suggested is non-empty; the second needs only getDocument() to be null.
        int open = ctxDlg.showRenameEditor((MessageNode) root, field.getName(), field.getValue(),
        		field.getFieldType(), !isDocument && !Strings.isNullOrEmpty(suggested),
        		!isDocument);
        if (open != Window.OK)
        	return false;
        
        // before holds the name read from the dialog; the warning text treats it as the name the
        // field will take.
        String before = ctxDlg.getFieldName();
        DocumentScope scope = ctxDlg.getScope();
        String warning = buildRenameWarning(field, before, scope);            
        if (!confirmOverwrite(shell, warning))
            return false;
        
        return controller.renameField(connection, database, collection, view,
            field, suggested, before, scope, ctx);
    }

    /**
     * Builds the overwrite warning, or returns null when none is needed. Any scope other than the
     * current document always warns, since other documents are not inspected. For the current
     * document the parent's children are scanned for the chosen name, and that scan includes the
     * field itself, so keeping the same name also warns.
     */
    private static String buildRenameWarning(DocumentNode field, String before, DocumentScope scope) {
        if (scope != DocumentScope.CURRENT_DOCUMENT) {
            return String.format( 
                "Warning: You are overwriting multiple documents. " +
                "If a field with name '%s' already exists in any of the documents, " +
                "it will be automatically overwritten with the content of field '%s'.", 
                before, field.getName() 
            );
        }
        
        String warning = null;
        // Every child is compared, and a later match rebuilds the same text, so one match and
        // several give the same warning.
        for (DocumentNode child : field.getParent().getChildren()) {
            if (child.getName().equals(before))
                warning = String.format( 
                    "Warning: A field with name '%s' already exists. " +
                    "Do you want to overwrite it with the content of field '%s'?", 
                    before, field.getName() 
                );
        }
        return warning;
    }

    /**
     * Returns true at once for a null warning; otherwise returns true only after the user presses
     * OK, and in that case also shows a note to refresh the view.
     */
    private static boolean confirmOverwrite(Shell shell, String warning) {
        if (warning == null)
            return true;
        if (!MessageDialogs.confirmCustomOk(shell, "Warning",
				warning, IDialogConstants.OK_LABEL))
			return false;
        MessageDialogs.showInfo(shell, "Refresh View", "Please refresh the view to see the change.");
        return true;
    }
    
    /**
     * Opens the add-field dialog for an object node and passes the type, name, value and scope to
     * the controller. Returns null on cancel; otherwise returns whatever string the controller
     * gives back.
     */
    public static String editDocumentField(DocsViewConfig bd, MessageNode parent, String uniqueName) {
    	MongoServerConnection connection = bd.connection();
    	String database = bd.database();
    	String collection = bd.collection();
    	DocumentsViewCallback view = bd.listener();
    	Shell shell = bd.shell();
    	DocsController controller = bd.host();
    	DocsOptions textFormatter = bd.textFormatter();
    	
        AddFieldDialog dialog = new AddFieldDialog(shell, textFormatter);
        boolean isDocument = parent.getDocument() != null;
        int result = dialog.show(parent, !isDocument && !Strings.isNullOrEmpty(uniqueName), !isDocument);
        if (result != Window.OK)
        	return null;
        return  controller.editDocumentField(connection, database, collection, view, parent, uniqueName, dialog.getFieldType(), dialog.getFieldName(), dialog.getValue(), dialog.getScope());
    }
    
	/**
	 * Adds an element to an array node after the read-only and _id checks. The dialog is opened
	 * under the array's name and pre-set with a value type taken from the existing elements.
	 */
	public static boolean addElement(DocsViewConfig bd, DocumentElement root) {
		MongoServerConnection connection = bd.connection();
		String database = bd.database();
		String collection = bd.collection();
		DocumentsViewCallback view = bd.listener();
		Shell shell = bd.shell();
		DocsController controller = bd.host();
		DocsOptions textFormatter = bd.textFormatter();

		if (ensureWritable(bd))
			return false;

		final String label = "Failed to add element";
		// Unlike the rename path, this refusal goes to the view's error report, not to a dialog.
		if (root.getReferenceValue() == null) {
			view.reportError(label, new Exception("_id field is currently excluded."));
			return false;
		}

        List<DocumentNode> children = root.getElements();
        // The suggested type is the last element's type, or STRING for an empty array; for
        // example, elements 1, 2, "x" start the dialog with the type of "x".
        FieldType valueType = FieldType.STRING;
        if (children.isEmpty() == false) {
        	DocumentNode lastChild = children.get(children.size() - 1);
        	valueType = lastChild.getFieldType();
        }
        HistoryOptions ctx = ExecutorFactory.forCollection(connection, database, collection);
        AddElementDialog dialog = new AddElementDialog( shell, textFormatter, valueType, ctx );
        int open = dialog.openWithName(root.getName());
        if (open != Window.OK)
        	return false;
        
        return controller.insertElement(connection, database, collection, view, root, dialog.getFieldType(), dialog.getValue(), ctx);
	}
	
	/**
	 * Delegates with ReplaceOptions.none() as the starting options.
	 */
	public static boolean queryField(DocsViewConfig bd, DocumentNode field) {
		return queryFieldWithOptions(bd, field, ReplaceOptions.none());
	}

	/**
	 * Re-queries a field after the read-only, parent and reference checks, then passes the chosen
	 * filter, skip and limit to the controller. Returns false when a check fails or the dialog is
	 * cancelled.
	 */
	public static boolean queryFieldWithOptions(DocsViewConfig bd, DocumentNode field, ReplaceOptions options) {
		MongoServerConnection connection = bd.connection();
		String database = bd.database();
		String collection = bd.collection();
		DocumentsViewCallback view = bd.listener();
		Shell shell = bd.shell();
		DocsController controller = bd.host();

		if (ensureWritable(bd))
			return false;
		
		// canRemoveField performs the parent and reference checks and reports any failure itself.
		if (!canRemoveField(view, field))
			return false;
		
        HistoryOptions ctx = ExecutorFactory.forCollection(connection, database, collection);
		Optional<ReplaceResult> queryOption = chooseQueryOption(shell, field, options, ctx);
		if (queryOption.isPresent()) {
		    ReplaceResult result = queryOption.get();
		    return controller.queryField(connection, database, collection, view, field, result.query(), result.getSkip(), result.getLimit(), ctx);
		}
		
		return false;
	}
	
	/**
	 * Shows the replace-choice dialog and turns its answer into a ReplaceResult. The skip and
	 * limit options are offered only when the stored values are positive. Each one is kept only if
	 * the dialog reports keeping it; otherwise it becomes 0.
	 */
	private static Optional<ReplaceResult> chooseQueryOption(Shell shell, DocumentNode field, ReplaceOptions options, HistoryOptions ctx) {
	    String query = options.query();
	    int limit = options.getLimit();
	    int skip = options.getSkip();
	    
	    ReplaceChoiceDialog dialog = new ReplaceChoiceDialogBuilder(shell, field.getName())
                .withQuery(query)
                .withLimit(limit > 0)
                .withSkip(skip > 0)
                .build();
	    dialog.setExecutionContext(ctx);
        if (dialog.open() != Window.OK)
            return Optional.empty();
        
        int selection = dialog.getSelection();
        boolean keepSkip = dialog.keepSkip();
        boolean keepLimit = dialog.keepLimit();
        
        String newFilter;
        // Selection 0 clears the filter (null), 1 uses an empty {} filter and 2 reuses the stored
        // query; any other index is logged and treated like cancel.
        switch(selection) {
        case 0:
            newFilter = null;
            break;            
        case 1:
            newFilter = "{}";
            break;
        case 2:
            newFilter = query;
            break;
        default:
            Logger.warn("Invalid selection index: " + selection);
            return Optional.empty();
        }
        
        // Example: skip 20, limit 50, keepSkip true and keepLimit false give ReplaceResult(filter,
        // 20, 0).
        return Optional.of(new ReplaceResult(newFilter, keepSkip ? skip : 0, keepLimit ? limit : 0));
	}

	/**
	 * Requires a MessageNode parent and a non-null reference value, checked on the field itself
	 * rather than on its parent; failures go to the view's error report.
	 */
	private static boolean canRemoveField(DocumentsViewCallback view, DocumentNode field) {
		DocumentNode root = field.getParent();
		final String label = "Remove Field";
		if (root == null || !(root instanceof MessageNode)) {
		    view.reportError(label, new Exception("Removed field has no object parent"));
			return false;
		}
		if (field.getReferenceValue() == null) {
			view.reportError(label, new Exception("_id field is currently excluded."));
			return false;
		}
		return true;
	}

	/**
	 * Removes an array element after a confirmation dialog. The first and last elements are
	 * removed by position, passing whether the element is the last one. Any other element is
	 * removed by name, with a warning icon. The last-element test comes first, so in a
	 * single-element array the prompt asks to remove the last element.
	 */
	public static boolean removeElement(DocsViewConfig bd, DocumentElement root, DocumentNode child) {
		MongoServerConnection connection = bd.connection();
		String database = bd.database();
		String collection = bd.collection();
		HistoryOptions ctx = ExecutorFactory.forCollection(connection, database, collection);
		DocumentsViewCallback view = bd.listener();
		Shell shell = bd.shell();
		DocsController controller = bd.host();

		if (root.getFirstElement() == child || root.getLastElement() == child) {
			String index = root.getLastElement() == child ? "last" : "first";
			if (!confirm(shell, "Remove " + index + " element?", SWT.ICON_QUESTION, ctx))
				return false;
			return controller.removeElement(connection, database, collection, view, root, root.getLastElement() == child, child.getName(), ctx);
		}

		if (!confirm(shell, "Remove element " + child.getName() + "?", SWT.ICON_WARNING, ctx))
			return false;
		return controller.removeElement(connection, database, collection, view, root, child.getName(), ctx);
	}

	/**
	 * Opens a removal confirmation bound to the history context; returns true only on OK.
	 */
	private static boolean confirm(Shell shell, String message, int style, HistoryOptions ctx) {
		RemoveElementDialog confirm = new RemoveElementDialog(shell, message, style, ctx);
		return confirm.open() == Window.OK;
	}

    /**
     * Edits a field's value: checks the node and its parent, then opens the editor with an
     * editable form of the old value. The new value, type, scope and history flag are then passed
     * to the controller.
     */
    public static boolean editValue(DocsViewConfig bd, DocumentNode node, String uniqueName) {
    	MongoServerConnection connection = bd.connection();
    	String database = bd.database();
    	String collection = bd.collection();
    	DocumentsViewCallback view = bd.listener();
    	Shell shell = bd.shell();
    	DocsController controller = bd.host();
    	DocsOptions textFormatter = bd.textFormatter();

    	final String label = "Edit Value";
        // A null node is reported both in a dialog and in the log.
        if (node == null) {
            MessageDialogs.showErrorDialog(shell, label, "No field found to edit");
            Logger.error("No field found to edit");
            return false;
        }

        final DocumentNode parent = node.getParent();
        if (!validateEdit(shell, node, parent))
        	return false;
        
        HistoryOptions ctx = ExecutorFactory.forCollection(connection, database, collection);
        
        EditValueDialog dialog = new EditValueDialog(shell, textFormatter);
        dialog.setHistoryOptions(ctx);

        boolean isDocument = node.getDocument() != null;
        Object oldValue = toEditableValue(node);
        int open = dialog.showEditor(parent, node.getName(), oldValue, node.getFieldType(), !isDocument && !Strings.isNullOrEmpty(uniqueName), !isDocument);
        if (open != Window.OK)
        	return false;

        // The parent's reference value is checked only after the dialog returns OK, so an excluded
        // _id discards what the user entered.
        if (parent.getReferenceValue() == null) {
            view.reportError(label, new Exception("_id field is currently excluded."));
            Logger.error("edit value: document has no ID");
            return false;
        }
        
        FieldType valueType = dialog.getFieldType();
        return controller.editValue(connection, database, collection, view,
        		node, uniqueName, dialog.getValue(), dialog.getScope(), dialog.getAddToHistory(), valueType, ctx);
    }

	/**
	 * Refuses a field without a parent, and a self-referencing field named _id; an _id node that
	 * is not a self-reference passes.
	 */
	private static boolean validateEdit(Shell shell, DocumentNode node, DocumentNode parent) {
		final String label = "Edit Value";
		if (parent == null) {
		    MessageDialogs.showErrorDialog(shell, label, "Field has no parent");
		    Logger.error("edit value: field has no parent");
		    return false;
		}
		if (node.isSelfReference() && node.getName().equals("_id")) {
		    MessageDialogs.showErrorDialog(shell, label, "_id field cannot be changed");
		    return false;
		}
		return true;
	}

	/**
	 * Arrays and objects go to the editor as values read back through JsonDocumentReader; every
	 * other type keeps the node's raw value.
	 */
	private static Object toEditableValue(DocumentNode node) {
		Object oldValue = node.getValue();
		if (node.getFieldType() == FieldType.ARRAY)
			oldValue = JsonDocumentReader.readValue(node);
		else if (node.getFieldType() == FieldType.OBJECT)
			oldValue = JsonDocumentReader.readValue(node);
		return oldValue;
	}

	/**
	 * Builds a callback that asks whether a parent key may be overwritten and answers true only
	 * for the Overwrite button. The message shows the key's name, its type and its converted
	 * value, abbreviated with a limit of 50.
	 */
	public static Function<DocumentNode, Boolean> overwriteConfirmer(Shell shell) {
        return (n -> {
        	String[] options = {"&Overwrite", "&Cancel"};
        	String message = "Do you want to overwrite parent key\n'"
            		+ n.getName() + "' of type "
            		+ n.getFieldType().toString() + ":\n"
            		+ DocumentMessages.abbreviate(new MongoConverter().convert(n), 50) + "\n?";
            int change = MessageDialogs.showChoice(shell, "Set Value",
            		message, MessageDialog.QUESTION, options, 0);
            // index 0 is the "Overwrite" button
            if (change != 0)
                return false;
            return true;
        });
	}

	/**
	 * Shows a read-only notice over the shell and returns true when the host is read-only; callers
	 * treat true as a reason to stop. The notice is chosen from MaskingHelpers.isConnected for the
	 * current connection.
	 */
	private static boolean ensureWritable(DocsViewConfig bd) {
		if (bd.host().isReadOnly()) {
			ReadOnlyNotice.readOnlyGeneric(MaskingHelpers.isConnected(bd.connection())).show(bd.shell());
			return true;
		}
		return false;
	}
}
