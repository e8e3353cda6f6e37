/*
 * Opens a JSON editor dialog for a document path and drives saving its edited text back. One
 * editor per path is kept in the view's tableViewers map: opening an already open path only
 * activates its shell, and the dialog's close callback removes the entry. Saving passes the text
 * to the controller's updateDocument together with a DocumentUpdateTask built here; handleError
 * shows an error report and reopens the editor with the rejected text.
 */
package app.utils.docsview;

import java.util.function.Consumer;
import java.util.function.Function;

import org.bson.Document;
import org.pmw.tinylog.Logger;

import app.utils.FeatureFlag;
import app.utils.BlobMode;
import app.utils.OffsetMaps;
import app.utils.connman.MongoServerConnection;
import t3.collection.history.HistoryOptions;
import t3.utils.document.DocumentAttribute;
import t3.utils.conversion.ConversionException;
import t3.utils.editor.JsonEditorDialog;
import t3.utils.gui.connection.ConnectionInfoBuilder;
import t3.utils.gui.connection.ConnectionStringMasker;
import t3.utils.gui.connection.ErrorContext;
import t3.utils.gui.connection.MessageDialogs;
import t3.utils.query.find.FindQuery;
import t3.utils.query.spec.QuerySpec;
import t3.utils.tasks.base.AbstractTask;

final class DocumentJsonEditorLauncher {

	final DocsPanel view;
	private JsonEditorDialog editor;

	DocumentJsonEditorLauncher(DocsPanel view) {
		this.view = view;
	}

	// the client controls selection for the editor
	void open(DocumentAttribute field, DocumentAttribute view_path, Function selectionCalculator) {
		// An editor is already registered for this path, so it is brought to the front instead of
		// opening a second one.
		if (view.tableViewers.containsKey(view_path)) {
			this.view.tableViewers.get(view_path).getShell().setActive();
		} else {
			this.view.recordEdit();
			OffsetMaps value_and_editor_text = this.view.controller.formatForEditor(field,
					BlobMode.NONE);
			DocumentText selectionMode = new DocumentText(field, value_and_editor_text);
			// The caller's function picks the initial selection from the field and its formatted
			// editor text; selectionOf supplies the fallback.
			IndexRange selection_by_field = selectionOf(selectionMode, selectionCalculator);
			HistoryOptions helper = ExecutorFactory.forCollection(this.view.getConnection(),
					this.view.database, this.view.collection);
			// The save callback captures view_path and the same history helper; the busy supplier
			// and the removal callback read and change the view only when the dialog invokes them.
			this.editor = new JsonEditorDialog(this.view.getShell(), this.view.getConnection(),
					this.view.jsonFormatter,
					(Consumer<String>) text -> saveDocument(view_path,
					new TextValue(text), helper), () -> this.view.busy,
					() -> this.view.tableViewers.remove(view_path), selection_by_field.getStart(),
					selection_by_field.getEnd(), true);
			// Registering the dialog under its path is what lets the checks at the top of open,
			// handleError and closeEditor find it.
			this.view.tableViewers.put(view_path, this.editor);
			this.editor.setTitle("Document JSON Editor");
			this.editor.setActionText("Update");
			this.editor.setContext(helper);
			this.editor.setText(value_and_editor_text.text);
			this.editor.open();
			this.editor.applySelection();
		}
	}

	private static IndexRange selectionOf(DocumentText selectionMode, Function selectionCalculator) {
		try {
			IndexRange applied = (IndexRange) selectionCalculator.apply(selectionMode);
			// A null result, or any runtime exception including one from a null calculator, gives
			// an empty selection at offset 0 so opening does not fail over it.
			return applied == null ? new IndexRange(0, 0) : applied;
		} catch (RuntimeException e) {
			Logger.warn(e, "Could not work out the selection for the Document JSON Editor");
			return new IndexRange(0, 0);
		}
	}

	private void saveDocument(DocumentAttribute path, TextValue cell_value, HistoryOptions helper) {
		boolean update_view = false;
		// The filter of the current find query goes along with the update; any other request type,
		// or no result set, gives an empty Document.
		Document loggable_document = currentDocument();
		try {
			// One-element array handed to both the update task and updateDocument, so a path set
			// by one can be read by the other.
			DocumentAttribute[] doc_path_holder = new DocumentAttribute[1];
			AbstractTask update_task   = createUpdater(path, cell_value, doc_path_holder);
			update_view                = this.view.controller.updateDocument(this.view.getConnection(),
					this.view.database, this.view.collection,
					this.view, path, cell_value.value(), loggable_document, update_task,
					doc_path_holder, helper);
		}
		catch (ConversionException e) {
			// A parse error only shows a dialog with its line and column; update_view stays false,
			// so no status message is shown.
			MessageDialogs.showErrorDialog(this.view.getShell(), 
                        "JSON Parse Error",
                        e.getMessage() + " at line " + e.getLine() + ", col " + e.getColumn());
        }
		if(update_view){
            this.view.showStatus("Update document...");
        }
	}

	private Document currentDocument() {
		QuerySpec result_set = this.view.resultSet == null ? null : this.view.resultSet.getRequest();
		return (result_set instanceof FindQuery )
				? ((FindQuery) result_set ).getFilter() : new Document();
	}
	
	private AbstractTask createUpdater(DocumentAttribute path, TextValue cell_value,
			DocumentAttribute[] doc_path_holder) {
		return new DocumentUpdateTask(this, path, cell_value, doc_path_holder);
	}

	void handleError(DocumentAttribute path, TextValue cell_value, Throwable e) {
		ErrorContext dialogDTO = buildErrorDialog(path, cell_value, e);
		this.view.showErrorDialog("Updating Document", e==null ? null : e.getMessage(), 
				e, dialogDTO);
		// After the error dialog, the editor for the path, if still registered, gets the rejected
		// text back and is opened again so the edit is not lost.
		JsonEditorDialog path_editor = (JsonEditorDialog) this.view.tableViewers.get(path);
		if (path_editor != null) {
			path_editor.restoreText(cell_value.value());
			path_editor.open();
		}
	}

	/** Closes the editor of the document once its save went through. */
	void closeEditor(DocumentAttribute path) {
		JsonEditorDialog path_editor = (JsonEditorDialog) this.view.tableViewers.get(path);
		if (path_editor != null) {
			path_editor.close();
		}
	}

	private void refreshEditor(TextValue cell_value) {
		if(this.editor != null){
            this.editor.restoreText(cell_value.value());
            this.editor.open();
		}
	}
    
	private ErrorContext buildErrorDialog(DocumentAttribute path, TextValue cell_value, Throwable e) {
		// buildReport fills the report from path, text and error; the connection description is
		// then folded into the builder before build returns the final ErrorContext.
		ConnectionInfoBuilder builder = new ErrorReportBuilder(
				this.view.database,
				this.view.collection,
				this.view.jsonFormatter,
				FeatureFlag.ACCESS_MANAGER.isEnabled())
				.buildReport(path, cell_value.value(), e);
		ErrorContext dialogDTO = buildFeedbackDialog();
		addDialogActions(builder, dialogDTO);
		return builder.build();
	}
	
	private ErrorContext buildFeedbackDialog() {
		MongoServerConnection c = this.view.getConnection();
		// Without a connection or its config there is nothing to describe, so an empty context is
		// used.
		if (c == null || c.getConfig() == null) {
			return ErrorContext.empty();
		}
		return ConnectionStringMasker.describe(c.getConfig(), null, null);
	}

	private static void addDialogActions(ConnectionInfoBuilder builder, ErrorContext dialogDTO) {
		if (dialogDTO == null)
			return;
		// the connection's description goes in as further options and tags of the report
		dialogDTO.locations().forEach(builder::addOption);
		dialogDTO.queries().forEach(builder::addTag);
	}

}
