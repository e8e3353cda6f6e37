package t3.utils.export.wizard;

import java.nio.file.Files;
import java.nio.file.Path;

import t3.model.DataTarget;
import t3.utils.export.run.ImportSpec;
import t3.utils.swt.tabs.DTabFolder;
import t3.utils.swt.tabs.TabItem;

/**
 * The BSON folder import tab opened for a target: a mongodump folder restored by mongorestore
 * into the target's database (or the dump's own databases when the target has no name).
 */
public class ExportWizard extends ImportDataPanel {

    /**
     * Package-private; tabs are opened through create, which also fills in the target and source.
     */
    ExportWizard(DTabFolder info, TabItem tab) {
        super(info, tab, ImportSpec.Kind.BSON_FOLDER);
    }

    /**
     * @param parentName the name of the target's parent, shown in the tab title when there is one
     * @param path       a dump folder to start with; anything that is not a folder is ignored
     */
    public static ExportWizard create(DTabFolder info, TabItem tab, String parentName, DataTarget target, String path) {
        ExportWizard panel = new ExportWizard(info, tab);
        // An empty target name leaves the database field blank, so the dump's own databases are
        // restored.
        String database = target.getName().isEmpty() ? null : target.getName();
        panel.target(null, database, null);
        // A null path, a missing one or a plain file leaves the dump folder blank.
        if (path != null && Files.isDirectory(Path.of(path))) {
            panel.source(path);
        }
        // A null or empty parent name gives the plain "BSON Import" title.
        tab.setText(parentName == null || parentName.isEmpty() ? "BSON Import" : "BSON Import - " + parentName);
        return panel;
    }
}
