/*
 * Offers one radio button per import kind in TYPES and remembers the last one picked, starting
 * with JSON import, so the wizard can ask for the choice once the page is done.
 */
package t3.utils.export.wizard;

import java.util.List;

import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;

import t3.tasks.ui.TaskType;

/**
 * The import wizard's page: which kind of import to configure.
 */
public class ImportPage extends WizardPage {

    /**
     * Fixed order of the radio buttons on the page.
     */
    static final List<TaskType> TYPES = List.of(TaskType.JSON_IMPORT, TaskType.CSV_IMPORT, TaskType.SQL_IMPORT,
            TaskType.BSON_FOLDER_IMPORT, TaskType.BSON_ARCHIVE_IMPORT, TaskType.COLLECTION_IMPORT);

    /**
     * Starts on JSON import so the page offers a choice before the user clicks anything.
     */
    private TaskType selected = TaskType.JSON_IMPORT;

    public ImportPage() {
        super("importPage", "Import", null);
        setDescription("Choose the format to import from.");
    }

    @Override
    public void createControl(Composite parent) {
        Composite area = new Composite(parent, SWT.NONE);
        area.setLayout(new GridLayout(1, false));
        for (TaskType type : TYPES) {
            Button radio = new Button(area, SWT.RADIO);
            radio.setText(type.getDescription());
            radio.setSelection(type == selected);
            radio.addListener(SWT.Selection, e -> {
                // SWT fires Selection on the button being unchecked as well as the one being
                // checked, so only the checked one records its type.
                if (radio.getSelection()) {
                    selected = type;
                    // Lets the wizard re-evaluate its buttons after the choice changes.
                    getContainer().updateButtons();
                }
            });
        }
        setControl(area);
    }

    /** The chosen import, or null when the type may not be used with the licence. */
    public ImportKindChoice getSelectedImportKind() {
        // Hides the chosen type behind the licence check, so callers must handle null even after a
        // selection was made.
        return selected != null && selected.canBeUsedWithCurrentLicense(true) ? new ImportKindChoice(selected) : null;
    }
}
