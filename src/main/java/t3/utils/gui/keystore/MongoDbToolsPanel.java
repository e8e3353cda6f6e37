/*
 * Edits three MongoDB tool settings: the folder holding mongodump and mongorestore, the mongosh
 * executable path and whether dumps are compressed. createControls builds a three-column grid of
 * label, text field and browse button and registers each row as a search entry, then prepareLayout
 * fills the widgets from AiSettingsChecker. Every edit of the folder field re-checks whether both
 * tools exist there and shows the result on the line below. getOptions refuses typed paths that do
 * not exist, and onShow writes the trimmed values back to the settings, storing null for an empty
 * field.
 */
package t3.utils.gui.keystore;

import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.commons.math3.util.Pair;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

import app.utils.AppPaths;
import t3.utils.gui.panels.SearchOptions;
import t3.utils.gui.panels.SearchablePanel;
import t3.utils.settings.AiSettingsChecker;
import t3.utils.swt.GridLayoutBuilder;

/**
 * MongoDB tools preferences: the folder of mongodump and mongorestore (used by the BSON export and
 * import), the mongosh executable of IntelliShell, and whether dumps are compressed.
 */
public class MongoDbToolsPanel extends SearchablePanel {

    /**
     * Settings keys written by onShow; only the folder key is read back directly in prepareLayout,
     * while the shell path and compression are read through AiSettingsChecker getters.
     */
    static final String KEY_TOOLS_FOLDER = "mongoToolsFolder";
    static final String KEY_SHELL_PATH = "mongoShellPath";
    static final String KEY_COMPRESSION = "toolsUseCompression";

    private Text toolsFolderText;
    private Label toolsStatusLabel;
    private Text shellPathText;
    private Button compressionButton;

    public MongoDbToolsPanel(Composite parent) {
        super(parent);
    }

    @Override
    protected void createControls(Composite parent) {
        // Three columns fit a full row of label, text field and browse button; rows with fewer
        // widgets use a filler label or a horizontal span.
        Composite content = createScrolledArea(parent, GridLayoutBuilder.create().numColumns(3).margins(20, 10).spacing(10, 10).build());

        Label toolsLabel = new Label(content, SWT.NONE);
        toolsLabel.setText("Folder of mongodump and mongorestore:");
        toolsFolderText = new Text(content, SWT.BORDER);
        toolsFolderText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        // Also fires when the text is set from code, so loading the field in prepareLayout or
        // picking a folder in the dialog refreshes the status line too.
        toolsFolderText.addListener(SWT.Modify, e -> showToolsStatus());
        Button toolsBrowse = new Button(content, SWT.PUSH);
        toolsBrowse.setText("Browse...");
        toolsBrowse.addListener(SWT.Selection, e -> {
            DirectoryDialog dialog = new DirectoryDialog(content.getShell());
            dialog.setFilterPath(toolsFolderText.getText());
            String folder = dialog.open();
            // A null result means the dialog was cancelled, so the field keeps its value.
            if (folder != null) {
                toolsFolderText.setText(folder);
            }
        });
        // The first value lists the words the panel's search should match; the second is the
        // control marked when they match.
        addEntry(() -> new Pair("mongodump mongorestore MongoDB tools folder", toolsLabel));

        // Empty filler in the first column, so the status label starts under the text field and
        // spans the last two columns.
        new Label(content, SWT.NONE);
        toolsStatusLabel = new Label(content, SWT.NONE);
        toolsStatusLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));

        Label shellLabel = new Label(content, SWT.NONE);
        shellLabel.setText("mongosh executable:");
        shellPathText = new Text(content, SWT.BORDER);
        shellPathText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        Button shellBrowse = new Button(content, SWT.PUSH);
        shellBrowse.setText("Browse...");
        shellBrowse.addListener(SWT.Selection, e -> {
            FileDialog dialog = new FileDialog(content.getShell(), SWT.OPEN);
            dialog.setFileName(shellPathText.getText());
            String file = dialog.open();
            if (file != null) {
                shellPathText.setText(file);
            }
        });
        addEntry(() -> new Pair("mongosh shell executable", shellLabel));

        compressionButton = new Button(content, SWT.CHECK);
        compressionButton.setText("Compress the files of BSON dumps (gzip)");
        compressionButton.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1));
        // The check box text itself serves as the searchable words.
        addEntry(() -> new Pair(compressionButton.getText(), compressionButton));

        // prepareLayout sets the widgets, so it can only run once they all exist; the scroll area
        // is then sized to the filled content.
        prepareLayout();
        updateScrollContent();
    }

    /** The folder of the tools when none is set: the one of the installation. */
    private static String defaultToolsFolder() {
        // For an installation directory D this gives D/mongodb-tools/bin.
        return AppPaths.getInstallDirectory().resolve("mongodb-tools").resolve("bin").toString();
    }

    private static boolean hasTool(Path folder, String name) {
        // Accepts either the bare name or the name with .exe, so one check covers Windows and
        // other layouts; a tool counts only if its file is executable, not merely present.
        return Files.isExecutable(folder.resolve(name)) || Files.isExecutable(folder.resolve(name + ".exe"));
    }

    private void showToolsStatus() {
        String folder = toolsFolderText.getText().trim();
        // An empty field shows no status at all rather than a not-found message.
        if (folder.isEmpty()) {
            toolsStatusLabel.setText("");
            return;
        }
        Path path = Path.of(folder);
        boolean dump = hasTool(path, "mongodump");
        boolean restore = hasTool(path, "mongorestore");
        // Example: a folder holding only mongodump shows "Not found in this folder: mongorestore";
        // with neither tool, both names are appended in that order.
        toolsStatusLabel.setText(dump && restore ? "mongodump and mongorestore found."
                : "Not found in this folder:" + (dump ? "" : " mongodump") + (restore ? "" : " mongorestore"));
    }

    /**
     * A tools folder or a mongosh the user typed that does not exist is refused; the program's own
     * defaults (which may not be installed) are not checked.
     */
    @Override
    public SearchOptions getOptions() {
        String folder = toolsFolderText.getText().trim();
        // The default folder passes even when it does not exist; the test is a string comparison
        // with defaultToolsFolder(), so the same path written differently is still checked on
        // disk.
        if (!folder.isEmpty() && !folder.equals(defaultToolsFolder()) && !Files.isDirectory(Path.of(folder))) {
            return new SearchOptions("MongoDB Tools", "The folder " + folder + " does not exist.", () -> toolsFolderText.setFocus());
        }
        String shell = shellPathText.getText().trim();
        // Same rule for mongosh: the bundled path is exempt, and any other non-empty text must
        // name an existing regular file, so a directory is refused.
        if (!shell.isEmpty() && !shell.equals(AppPaths.getBundledMongoshPath().toString()) && !Files.isRegularFile(Path.of(shell))) {
            return new SearchOptions("MongoDB Tools", "The file " + shell + " does not exist.", () -> shellPathText.setFocus());
        }
        // When both fields pass, the superclass result decides.
        return super.getOptions();
    }

    @Override
    protected void prepareLayout() {
        AiSettingsChecker settings = AiSettingsChecker.getInstance();
        Object folder = settings.getValue(KEY_TOOLS_FOLDER);
        // A stored value that is absent or not a String falls back to the installation's default
        // folder.
        toolsFolderText.setText(folder instanceof String value ? value : defaultToolsFolder());
        shellPathText.setText(settings.getShellBinary().getPath());
        compressionButton.setSelection(settings.isUseCompression());
        showToolsStatus();
    }

    @Override
    public void reset() {
        // Discards unsaved edits by loading every widget again from the settings.
        prepareLayout();
    }

    @Override
    public void onShow() {
        AiSettingsChecker settings = AiSettingsChecker.getInstance();
        String folder = toolsFolderText.getText().trim();
        // Empty text is stored as null, so a later prepareLayout finds no String and shows the
        // default folder again.
        settings.putValue(KEY_TOOLS_FOLDER, folder.isEmpty() ? null : folder);
        String shell = shellPathText.getText().trim();
        settings.putValue(KEY_SHELL_PATH, shell.isEmpty() ? null : shell);
        settings.putBoolean(KEY_COMPRESSION, compressionButton.getSelection());
    }
}
