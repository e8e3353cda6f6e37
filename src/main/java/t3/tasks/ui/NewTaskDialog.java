/*
 * Dialog where the user picks the kind of task to create with radio buttons; the import and
 * migration groups also offer a combo of subtypes. Each radio listener calls one of the select
 * methods, which set selectedType, enable OK and enable only the combo that belongs to the chosen
 * group. Picking a combo entry changes selectedType directly. create builds the widgets, fetches
 * the OK button and only then restores the last choice. That choice is kept in a property store
 * under "lastSelected": close writes it and restoreSelection reads it back on the next opening,
 * and the caller reads the result through getSelectedType.
 */
package t3.tasks.ui;

import com.google.common.base.Strings;

import java.util.Arrays;
import java.util.function.Consumer;
import java.util.function.Function;

import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

import t3.utils.prefs.PropertyStore;
import t3.utils.settings.PropertyStoreProvider;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.GridLayoutBuilder;
import t3.utils.gui.TypeComboBox;
import t3.utils.gui.connection.AutoSizedDialog;

public class NewTaskDialog extends AutoSizedDialog
{
    /**
     * Store named "newTaskDialog" that carries the last chosen type from one opening of the dialog
     * to the next.
     */
    private PropertyStore propertyStore = PropertyStoreProvider.getInstance().getStore( "newTaskDialog");
    private Button importButton;
    TypeComboBox importTypeCombo;
    private Button migrationButton;
    TypeComboBox migrationTypeCombo;
    private Button dataCompareButton;
    private Button exportButton;
    private Button reschemaButton;
    private Button maskingButton;
    private Button intelliShellButton;
    /**
     * Stays null until create runs; the select methods dereference it, so none of them may run
     * before create.
     */
    private Button okButton;
    /**
     * Null until a radio button or combo sets it; close persists it only when it is non-null.
     */
    private TaskType selectedType;

    public NewTaskDialog( final Shell parentShell)
    {
        super( parentShell);
    }

    @Override
    protected Control createDialogArea( final Composite parent)
    {
        final Composite composite = (Composite) super.createDialogArea( parent);
        // Two columns: each row holds a radio button in the first column and its combo, real or
        // hidden, in the second.
        composite.setLayout( GridLayoutBuilder.create().columns( 2).margins( 8, 8, 8, 0).build());
        composite.setLayoutData( GridDataBuilder.create().align( SWT.FILL, SWT.FILL).grab(true, true).build());

        final Label label = new Label( composite, SWT.NONE);
        label.setLayoutData( GridDataBuilder.create().span( 2, 1).build());
        label.setText( "Select the type of task you would like to create:\n");

        this.importButton = new Button( composite, SWT.RADIO);
        importButton.setLayoutData( GridDataBuilder.create().build());
        importButton.setText( "Import");
        // Each entry is shown by its TaskType description rather than its constant name.
        importTypeCombo = new TypeComboBox(
            composite, (Function<TaskType, String>) TaskType::getDescription);
        // JSON_IMPORT is passed as the initial item of the import combo.
        importTypeCombo.setItems( Arrays.asList( TaskType.JSON_IMPORT,
            TaskType.CSV_IMPORT, TaskType.SQL_IMPORT, TaskType.BSON_FOLDER_IMPORT,
            TaskType.BSON_ARCHIVE_IMPORT, TaskType.COLLECTION_IMPORT), TaskType.JSON_IMPORT);
        // A combo pick sets selectedType without going through selectImport, so the radio state
        // and OK button stay as they are.
        importTypeCombo.onSelection( (Consumer<TaskType>) t -> selectedType = t);
        // Disabled until the Import radio is chosen; selectImport enables it and the other select
        // methods disable it again.
        importTypeCombo.setEnabled( false);
        importTypeCombo.setLayoutData( GridDataBuilder.create().align( SWT.FILL, SWT.FILL).build());
        importButton.addSelectionListener( new ImportSelectionListener( this));

        this.migrationButton = new Button( composite, SWT.RADIO);
        migrationButton.setLayoutData( GridDataBuilder.create().build());
        migrationButton.setText( "SQL Migration");
        migrationTypeCombo = new TypeComboBox(
            composite, (Function<TaskType, String>) TaskType::getDescription);
        migrationTypeCombo.setItems( Arrays.asList( TaskType.MIGRATION_FROM_SQL,
            TaskType.MIGRATION_TO_SQL), TaskType.MIGRATION_FROM_SQL);
        migrationTypeCombo.setLayoutData( GridDataBuilder.create().align( SWT.FILL, SWT.FILL).build());
        migrationButton.addSelectionListener( new MigrationSelectionListener( this));
        // As with import, a combo pick overrides selectedType while the migration radio stays
        // checked.
        migrationTypeCombo.onSelection( (Consumer<TaskType>) t -> selectedType = t);

        this.dataCompareButton = new Button( composite, SWT.RADIO);
        dataCompareButton.setLayoutData( GridDataBuilder.create().build());
        dataCompareButton.setText( "Data Compare && Sync");
        dataCompareButton.addSelectionListener( new DataCompareSelectionListener( this));
        // An invisible combo fills the second grid column so the next radio button starts on a new
        // row.
        new TypeComboBox(
            composite, (Function<TaskType, String>) TaskType::getDescription).setVisible( false);

        this.exportButton = new Button( composite, SWT.RADIO);
        exportButton.setLayoutData( GridDataBuilder.create().build());
        exportButton.setText( "Export");
        exportButton.addSelectionListener( new ExportSelectionListener( this));
        new TypeComboBox(
            composite, (Function<TaskType, String>) TaskType::getDescription).setVisible( false);

        this.maskingButton = new Button( composite, SWT.RADIO);
        maskingButton.setText( "Data Masking");
        maskingButton.addSelectionListener( new ClearListener( this));
        new TypeComboBox(
            composite, (Function<TaskType, String>) TaskType::getDescription).setVisible( false);

        this.reschemaButton = new Button( composite, SWT.RADIO);
        reschemaButton.setLayoutData( GridDataBuilder.create().build());
        reschemaButton.setText( "Reschema");
        reschemaButton.addSelectionListener( new ReschemaSelectionListener( this));
        new TypeComboBox(
            composite, (Function<TaskType, String>) TaskType::getDescription).setVisible( false);

        this.intelliShellButton = new Button( composite, SWT.RADIO);
        intelliShellButton.setLayoutData( GridDataBuilder.create().build());
        intelliShellButton.setText( "IntelliShell Script");
        intelliShellButton.addSelectionListener( new ScriptSelectionListener( this));
        new TypeComboBox(
            composite, (Function<TaskType, String>) TaskType::getDescription).setVisible( false);

        return composite;
    }

    /**
     * Reapplies the stored choice by checking the matching radio, moving the combo where there is
     * one, and calling the same select method that a click would trigger. For example, a stored
     * "MIGRATION_TO_SQL" checks the migration radio, shows MIGRATION_TO_SQL in its combo and sets
     * selectedType to it.
     */
    private void restoreSelection()
    {
        String selection = propertyStore.getString( "lastSelected");
        // With no stored value, a first opening defaults to Import with JSON_IMPORT.
        if (Strings.isNullOrEmpty( selection))
        {
            importButton.setSelection( true);
            importTypeCombo.select( TaskType.JSON_IMPORT);
            selectImport( TaskType.JSON_IMPORT);
            return;
        }
        try
        {
            // An unknown name makes valueOf throw IllegalArgumentException; the catch then leaves
            // every radio unchecked and selectedType null.
            TaskType type = TaskType.valueOf( selection);
            if (type.equals( TaskType.DCS))
            {
                dataCompareButton.setSelection( true);
                selectDataCompare();
            } else if (type.equals( TaskType.MIGRATION_FROM_SQL))
            {
                migrationButton.setSelection( true);
                migrationTypeCombo.select( TaskType.MIGRATION_FROM_SQL);
                selectMigration( TaskType.MIGRATION_FROM_SQL);
            } else if (type.equals( TaskType.MIGRATION_TO_SQL))
            {
                migrationButton.setSelection( true);
                migrationTypeCombo.select( TaskType.MIGRATION_TO_SQL);
                selectMigration( TaskType.MIGRATION_TO_SQL);
            } else if (type.equals( TaskType.EXPORT))
            {
                exportButton.setSelection( true);
                selectExport();
            } else if (type.equals( TaskType.DATA_MASKING))
            {
                maskingButton.setSelection( true);
                selectDataMasking();
            } else if (type.equals( TaskType.RESCHEMA))
            {
                reschemaButton.setSelection( true);
                selectReschema();
            } else if (type.equals( TaskType.INTELLISHELL_SCRIPT))
            {
                intelliShellButton.setSelection( true);
                selectIntelliShell();
            } else
            {
                importButton.setSelection( true);
                importTypeCombo.select( type);
                selectImport( type);
            }
        } catch (IllegalArgumentException e)
        {
            //ignored
        }
    }

    /**
     * Every select method keeps the same rule: OK is enabled and at most the chosen group's combo
     * is enabled, so a stale combo cannot change selectedType for another group.
     */
    final void selectImport( final TaskType type)
    {
        importTypeCombo.setEnabled( true);
        selectedType = type;
        okButton.setEnabled( true);
        migrationTypeCombo.setEnabled( false);
    }

    final void selectDataCompare()
    {
        importTypeCombo.setEnabled( false);
        selectedType = TaskType.DCS;
        okButton.setEnabled( true);
        migrationTypeCombo.setEnabled( false);
    }

    /**
     * The type comes from the caller, so restoring MIGRATION_TO_SQL keeps that subtype instead of
     * the combo default.
     */
    final void selectMigration( final TaskType type)
    {
        importTypeCombo.setEnabled( false);
        selectedType = type;
        okButton.setEnabled( true);
        migrationTypeCombo.setEnabled( true);
    }

    final void selectExport()
    {
        importTypeCombo.setEnabled( false);
        selectedType = TaskType.EXPORT;
        okButton.setEnabled( true);
        migrationTypeCombo.setEnabled( false);
    }

    final void selectReschema()
    {
        importTypeCombo.setEnabled( false);
        selectedType = TaskType.RESCHEMA;
        okButton.setEnabled( true);
        migrationTypeCombo.setEnabled( false);
    }

    final void selectDataMasking()
    {
        importTypeCombo.setEnabled( false);
        selectedType = TaskType.DATA_MASKING;
        okButton.setEnabled( true);
        migrationTypeCombo.setEnabled( false);
    }

    final void selectIntelliShell()
    {
        importTypeCombo.setEnabled( false);
        selectedType = TaskType.INTELLISHELL_SCRIPT;
        okButton.setEnabled( true);
        migrationTypeCombo.setEnabled( false);
    }

    @Override
    public void create()
    {
        // JFace creates the button bar during create, so getButton returns the OK button only
        // after this call.
        super.create();
        this.getShell().setText( "New Task");
        okButton = getButton( Window.OK);
        // Must follow the okButton assignment because every select method enables that button.
        restoreSelection();
    }

    public TaskType getSelectedType()
    {
        return selectedType;
    }

    @Override
    public boolean close()
    {
        if (selectedType != null)
        {
            // Stored under the constant's name so that TaskType.valueOf in restoreSelection can
            // read it back; this also runs when the dialog is cancelled, as long as a type was
            // chosen.
            propertyStore.putString( "lastSelected", selectedType.toString());
        }
        return super.close();
    }
}
