/*
 * Builds a form with a connection combo and two text fields. On every change it checks that a
 * connection is chosen and that collections are named only together with a database, and enables
 * completion accordingly. Once the wizard finishes, getSources turns the entries into export
 * sources: the whole server, one database, or a list of collections.
 */
package t3.utils.export.ui.wizard;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

import t3.utils.export.source.CollectionRef;
import t3.utils.export.source.DatabaseExportSource;
import t3.utils.export.source.ExportSourceItem;
import t3.utils.export.source.ServerExportSource;
import t3.utils.export.wizard.ConnectionCombo;

/**
 * The wizard page that picks what to export: a whole connection, a database, or collections of a
 * database (names separated by commas).
 */
class SourcePage extends WizardPage {

	private ConnectionCombo connection;
	private Text database;
	private Text collections;

	SourcePage() {
		super("source", "Export source", null);
		setDescription("Choose the connection, and optionally a database and its collections.");
	}

	@Override
	public void createControl(Composite parent) {
		Composite area = new Composite(parent, SWT.NONE);
		area.setLayout(new GridLayout(2, false));
		new Label(area, SWT.NONE).setText("Connection:");
		connection = new ConnectionCombo(area, false);
		connection.getControl().setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		new Label(area, SWT.NONE).setText("Database:");
		database = new Text(area, SWT.BORDER);
		database.setMessage("all databases");
		database.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		new Label(area, SWT.NONE).setText("Collections:");
		collections = new Text(area, SWT.BORDER);
		collections.setMessage("all collections, or names separated by commas");
		collections.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		connection.getControl().addListener(SWT.Selection, e -> validate());
		database.addListener(SWT.Modify, e -> validate());
		collections.addListener(SWT.Modify, e -> validate());
		setControl(area);
		// Run once at creation, so the page stays incomplete until a connection is picked.
		validate();
	}

	private void validate() {
		String error = null;
		if (connection.getSelectedId() == null) {
			error = "Choose a connection.";
		} else if (database.getText().isBlank() && !collections.getText().isBlank()) {
			error = "Collections need their database.";
		}
		setErrorMessage(error);
		setPageComplete(error == null);
	}

	/** The sources as chosen: the server, the database, or one per collection. */
	List<ExportSourceItem> getSources() {
		UUID id = connection.getSelectedId();
		String db = database.getText().trim();
		List<ExportSourceItem> sources = new ArrayList<>();
		// No database means the whole server. The collections field is ignored then, and
		// validation keeps it blank in this case anyway.
		if (db.isEmpty()) {
			sources.add(new ServerExportSource(id));
			return sources;
		}
		// Names are split on commas, trimmed, and blank ones dropped, so "orders, ,users " gives
		// two collection sources, orders and users.
		for (String name : collections.getText().split(",")) {
			if (!name.isBlank()) {
				sources.add(new CollectionRef(id, db, name.trim()));
			}
		}
		// A collections field that is empty or only blanks and commas leaves the list empty, so
		// the whole database is exported.
		if (sources.isEmpty()) {
			sources.add(new DatabaseExportSource(id, db));
		}
		return sources;
	}
}
