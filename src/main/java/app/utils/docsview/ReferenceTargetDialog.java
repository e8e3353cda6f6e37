/*
 * Asks the user for the database and collection in which to look up a referenced _id, offering
 * names read from the connection. When the dialog area is built, the database combo is filled once
 * and preset to the given database. The collection combo is then filled from that database and
 * preset, and it is refilled whenever another database is selected. Both combos are drop-downs, so
 * typed names are accepted too. The names are trimmed and stored only when OK is pressed, so after
 * a cancel the getters return empty strings.
 */
package app.utils.docsview;

import java.util.List;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.pmw.tinylog.Logger;

import app.utils.connman.MongoServerConnection;

/**
 * Asks in which database and collection the document an ObjectId refers to is found.
 */
class ReferenceTargetDialog extends Dialog {

	private final MongoServerConnection connection;
	private final String idText;
	private final String database;
	private final String collection;
	private Combo databaseCombo;
	private Combo collectionCombo;
	private String selectedDatabase = "";
	private String selectedCollection = "";

	ReferenceTargetDialog(Shell parentShell, MongoServerConnection connection, String idText, String database, String collection) {
		super(parentShell);
		this.connection = connection;
		this.idText = idText;
		this.database = database;
		this.collection = collection;
	}

	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		shell.setText("Follow Reference");
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);
		area.setLayout(new GridLayout(2, false));
		Label intro = new Label(area, SWT.WRAP);
		intro.setText("Find the document with _id " + idText + " in:");
		intro.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		new Label(area, SWT.NONE).setText("Database:");
		databaseCombo = new Combo(area, SWT.DROP_DOWN);
		databaseCombo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		new Label(area, SWT.NONE).setText("Collection:");
		collectionCombo = new Combo(area, SWT.DROP_DOWN);
		collectionCombo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		// Database names come from the connection; if listing them fails, names returns an empty
		// list and the user can still type a name.
		for (String name : names(() -> connection.listDatabaseNames())) {
			databaseCombo.add(name);
		}
		databaseCombo.setText(database == null ? "" : database);
		// The collections are read for the preset database, and the collection text is set only
		// afterwards because removeAll in fillCollections also clears the combo's text.
		fillCollections();
		collectionCombo.setText(collection == null ? "" : collection);
		databaseCombo.addListener(SWT.Selection, e -> fillCollections());
		return area;
	}

	private void fillCollections() {
		collectionCombo.removeAll();
		String db = databaseCombo.getText();
		// An empty database text skips the listing and leaves the collection list empty.
		if (!db.isEmpty()) {
			for (String name : names(() -> connection.getDatabase(db).listCollectionNames().into(new java.util.ArrayList<>()))) {
				collectionCombo.add(name);
			}
		}
	}

	private static List<String> names(java.util.function.Supplier<List<String>> reader) {
		try {
			return reader.get();
		} catch (RuntimeException e) {
			Logger.warn(e, "Names could not be listed");
			return List.of();
		}
	}

	@Override
	protected void okPressed() {
		selectedDatabase = databaseCombo.getText().trim();
		selectedCollection = collectionCombo.getText().trim();
		super.okPressed();
	}

	String getSelectedDatabase() {
		return selectedDatabase;
	}

	String getSelectedCollection() {
		return selectedCollection;
	}
}
