/*
 * Builds the tab pane for an IntelliShell script job. A header holds a source row and a
 * target-file row side by side, and below a separator a content area hosts the IntelliShell editor
 * for the chosen source. Choosing or dropping a source writes it into the ScriptJobUnit model,
 * refreshes the label and reopens the editor over a new session handle. Target-file edits are
 * split, rejoined with the platform separator and stored as the model's target. The
 * suppressUpdates flag mutes the onChange callback while the pane is built or an editor is bound,
 * and canClose releases the session.
 */
package t3.eldanex.gui.intellishell.script;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.StyledString;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.pmw.tinylog.Logger;

import app.eldanex.gui.AppWindow;
import app.eldanex.gui.SourceTargetRow;
import app.eldanex.gui.UnitBindings;
import app.eldanex.gui.ActionCallbacks;
import app.eldanex.gui.ComponentAction;
import t3.eldanex.gui.querybuilder.ActivatableWidget;
import t3.eldanex.gui.model.ScriptJobUnit;
import t3.eldanex.gui.model.ScriptTarget;
import t3.eldanex.gui.task.target.TargetFilePaths;
import t3.utils.swt.SwtUtils;
import t3.utils.swt.tabs.TabItem;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.FileDialogBuilder;
import t3.utils.swt.GridLayoutBuilder;
import app.utils.connman.ConnectionSettings;
import app.utils.connman.MongoServerConnection;
import app.utils.connman.MongoConnectionManager;
import t3.utils.connman.handle.ConnectionHandle;
import t3.utils.connman.session.SessionFactory;
import t3.utils.export.ConnectionCapabilities;
import t3.utils.export.DocsView;
import t3.utils.export.source.NodeFactory;
import t3.utils.export.source.DatabaseExportSource;
import t3.utils.export.source.ExportSourceItem;
import t3.utils.export.source.ServerExportSource;
import t3.utils.connlist.ColorableItem;
import t3.utils.gui.TargetFileField;
import t3.utils.gui.connection.MessageDialogs;
import t3.utils.gui.CloseableScriptTab;
import app.utils.ClipboardUtil;
import app.utils.FileNameSanitizer;
import app.utils.FileTypeFilter;
import app.utils.DocumentMessages;

public class IntelliShellScriptPanel extends Composite implements CloseableScriptTab {
    private SourceTargetRow sourceField;
    private ScriptJobUnit model;
    private TargetFileField targetFileField;
    /**
     * Yields the ConnectionCapabilities whose output folder, output options and file-name template
     * feed every target path computed here; it is read again on each use.
     */
    private Supplier configSupplier;
    private ActivatableWidget unitPanel;
    /**
     * Latest path pushed by the model's listener; chooseTargetFile prefers it over the computed
     * default when opening the file dialog.
     */
    private Optional targetFile = Optional.empty();
    private Runnable onChange;
    private Composite contentArea;
    private MongoServerConnection connection;
    /**
     * Session opened in openScript; connection is taken from it and is what createUnitRequest
     * passes to the editor.
     */
    private ConnectionHandle connectionHandle;
    /**
     * While true, the wrapped onChange does nothing and onTargetFileChanged ignores edits once a
     * target exists; it is set during construction and while an editor panel is bound.
     */
    private boolean suppressUpdates = false;
    private final String unitTabId = "intellishellScriptUnitTab";

    /**
     * Constructor function responsible for initializing widgets and associating it with its parent
     * @param parent            Parent of the composite item
     * @param scriptJobUnit     Wrapper object containing the required source and target information for task execution
     * @param onChange          Runnable execution object for handling the change in config
     * @param configSupplier    Supplier execution object for handling configuration information
     */
    public IntelliShellScriptPanel(Composite parent, ScriptJobUnit scriptJobUnit, Runnable onChange, Supplier configSupplier) {
        super(parent, SWT.NONE);
        // Set before the wrapper is built so that every change raised while widgets are created
        // and filled is dropped; it is cleared at the end of the constructor.
        this.suppressUpdates = true;
        this.model = scriptJobUnit;
        // The flag is checked each time the wrapper runs, not when it is made, so later toggles of
        // suppressUpdates take effect.
        this.onChange = () -> {
            if (!this.suppressUpdates) {
                onChange.run();
            }
        };
        this.configSupplier = configSupplier;
        this.buildUi();
        this.refreshView();
        this.suppressUpdates = false;
    }

    /**
     * Helper function responsible for building the components of the tab's source section and
     * target section, and laying out these components.
     */
    private void buildUi() {
        this.setLayout(GridLayoutBuilder.swtDefaults().extendedMargins(0, 0, 5, 0).create());

        Composite header = new Composite(this, SWT.NONE);
        header.setLayoutData(GridDataBuilder.fillDefaults().grab(true, false).create());
        // Two equal-width columns: the source panel goes in the first, and buildTargetFileRow adds
        // the target panel as the second.
        header.setLayout(GridLayoutBuilder.swtDefaults().equalWidth(true).extendedMargins(8, 8, 0, 5).numColumns(2).create());

        Composite sourcePanel = new Composite(header, SWT.NONE);
        sourcePanel.setLayoutData(GridDataBuilder.fillDefaults().grab(true, false).create());
        sourcePanel.setLayout(GridLayoutBuilder.swtDefaults().spacing(0, 8).create());

        Label label = new Label(sourcePanel, SWT.NONE);
        label.setText("IntelliShell Script Source");
        label.setFont(JFaceResources.getFontRegistry().getBold("org.eclipse.jface.defaultfont"));

        this.sourceField = new SourceTargetRow(sourcePanel, ComponentAction.CHANGE_SOURCE,
                () -> {
                    // With no model or no source, the label is an empty styled string.
                    if (null != this.model && null != this.model && null != this.model.getSource()) {
                        return this.model.getSource().getStyledLabel();
                    }
                    return new StyledString("");
                },
                () -> {
                    Shell shell = this.getShell();
                    ExportSourceItem srcInput = null;
                    if (null != this.model) {
                        srcInput = this.model.getSource();
                    }
                    ConnectionSelectionDialog dialog = new ConnectionSelectionDialog(shell, srcInput);

                    // Cancel or close leaves the model untouched, and so does OK with nothing
                    // selected.
                    if (dialog.open() != Window.OK) return;

                    ExportSourceItem configureResult = dialog.getSelectedSource();
                    if (null == configureResult) return;

                    // The source is set first so that both the label refresh and the settings
                    // lookup in openScript read the new one.
                    this.model.setSource(configureResult);
                    this.onSourceChanged();
                    this.openScript();

                },

                null, null, () -> {
            // Copies the current source's display name to the clipboard.
            ClipboardUtil.copy(this.model.getSource().getDisplayName());
        },

                (Consumer<List>) (selectedItems) -> {
                    Object loadedSource = null;
                    if (null != this.model) {
                        loadedSource = this.model.getSource();
                    }
                    // Drops of zero items or of several items are ignored.
                    if (selectedItems.size() != 1) return;

                    ExportSourceItem unitSource = NodeFactory.create((ColorableItem) selectedItems.get(0));
                    boolean isSourceSelection = false;
                    // Only a database or a whole server counts as a script source; any other node
                    // gets an error dialog, and the model keeps its old source.
                    if (((null != unitSource && unitSource instanceof DatabaseExportSource))
                            || (unitSource instanceof ServerExportSource)) {
                        isSourceSelection = true;
                    }
                    if (!isSourceSelection) {
                        MessageDialogs.showErrorDialog(this.getShell(), "Invalid source", "Invalid source selected, please select a valid one.");
                        return;
                    }

                    this.model.setSource(unitSource);
                    this.onSourceChanged();
                    this.openScript();

                }, false, false, false);
        this.buildTargetFileRow(header);

        SwtUtils.addSeparator(this);

        this.contentArea = new Composite(this, SWT.NONE);
        this.contentArea.setLayoutData(GridDataBuilder.fillDefaults().grab(true, true).create());
        this.contentArea.setLayout(GridLayoutBuilder.swtDefaults().create());

        // The editor is opened for whatever source the model holds at construction.
        this.openScript();
        this.refreshView();
    }

    /**
     * Function responsible for opening the script and adding an editor:
     *  -disposes the existing unit panel, if any
     *  -connects to the source of the job unit
     *  -opens the IntelliShell unit for that connection inside of the content area
     */
    private void openScript() {
        // The previous editor is disposed first so the content area holds at most one; if the
        // source cannot be resolved below, the area stays empty.
        if (!SwtUtils.isDisposed(this.unitPanel)) {
            this.unitPanel.dispose();
        }

        // Settings are looked up by the model's source id; when none are found, an error is logged
        // and no session or editor is opened.
        ConnectionSettings sourceConnectionSettings =
                MongoConnectionManager.getInstance().findConnection(this.model.getSourceId());
        if (sourceConnectionSettings != null) {

            try {
                // A session is opened for each call; the previous handle is released first, and the
                // handle is closed when opening fails and in canClose.
                if (null != connectionHandle) {
                    connectionHandle.release();
                    connectionHandle = null;
                    connection = null;
                }
                connectionHandle = SessionFactory.open(sourceConnectionSettings);
                connection = connectionHandle.getConnection();
            } catch (Exception e) {
                MessageDialogs.showErrorDialog(this.getShell(), "Error Opening File", "Could not connect to the Source: " + model.getSource().getDisplayName());
                if (null != connection) {
                    connectionHandle.release();
                }
                return;
            }
            try {
                if (null != connection) {
                    // fileExtension holds the model's script as it was before the editor opens,
                    // for comparison with the value afterwards.
                    String fileExtension = this.model.getScript();
                    AppWindow.getInstance().openIntelliShell(AppWindow.getInstance().getTabFolder().getActivePart(), this.createUnitRequest(), null);
                    // onChange runs only when the script is non-blank both before and after and
                    // the two differ: a change from "a" to "b" runs it, but a change from "" to
                    // "b" does not.
                    if (StringUtils.isNotBlank(fileExtension) && StringUtils.isNotBlank(this.model.getScript()) && !fileExtension.equals(this.model.getScript())) {
                        this.onChange.run();
                    }
                }

            } catch (Exception e) {
                // The flag is cleared in case the failure came after onUnitPanelReady set it, so
                // later edits still report changes.
                this.suppressUpdates = false;
                Logger.warn("Unable to edit the script from intellishell script task tab");
                if (null != connection) {
                    connectionHandle.release();
                }
                return;
            }
        } else {
            Logger.error("Could not resolve source connection for executing IntelliShell script: " + this.model.getSourceId());
            return;
        }

    }

    /**
     * Helper function responsible for creating the request which opens the IntelliShell unit
     * for the source connection inside of the content area.
     * @return  The unit request
     */
    private ActionCallbacks createUnitRequest() {
        // The editor is scoped to the source's database and collection names. onShown binds the
        // tab to the model and onChange, errors are swallowed, and attachTo places the panel in
        // contentArea and hands it to onUnitPanelReady.
        return ActionCallbacks.forDatabase(this.connection, this.model.getSource().getDatabaseName())
                .withNames(this.model.getSource().getCollectionName(), null)
                .onShown((Consumer<TabItem>) (tab) -> UnitBindings.bindTab(AppWindow.getInstance().getTabFolder(), tab, model, onChange))
                .onError((Consumer<Exception>) (ex) -> { /*noop*/ })
                .attachTo(this.contentArea, (Consumer<ActivatableWidget>) this::onUnitPanelReady);
    }

    /**
     * Places the unit panel within the tab and lays out the panel and its contents.
     * @param unitPanel The unit panel that was created
     */
    private void onUnitPanelReady(ActivatableWidget unitPanel) {
        // onChange is muted while the panel is bound to the model, so loading its current values
        // is not reported as an edit.
        this.suppressUpdates = true;
        unitPanel.setLayoutData(GridDataBuilder.fillDefaults().grab(true, true).create());
        UnitBindings.bindPanel(unitPanel, this.model, this.onChange);
        unitPanel.activate();
        unitPanel.layout(true, true);
        // The whole pane is laid out again so that the grabbing content area resizes around the
        // new panel.
        this.contentArea.getParent().layout(true, true);

        // The panel is stored only after setup, and it is what openScript disposes the next time a
        // source is chosen.
        this.unitPanel = unitPanel;
        this.suppressUpdates = false;
    }

    /**
     * Function responsible for retrieving the unit-panel object.
     * @return  The unit panel shown in the content area
     */
    public ActivatableWidget getUnitPanel() {
        return unitPanel;
    }

    @Override
    public boolean canClose(boolean force) {
        // The handle is released only when a connection was obtained; the force argument is not
        // read.
        if (null != connection) {
            connectionHandle.release();
        }
        // Closes the session and reports that this tab may close.
        return true;
    }

    private void buildTargetFileRow(Composite panel) {
        Composite targetPanel = new Composite(panel, SWT.NONE);
        targetPanel.setLayoutData(GridDataBuilder.fillDefaults().grab(true, false).create());
        targetPanel.setLayout(GridLayoutBuilder.swtDefaults().spacing(0, 8).create());

        Label l2 = new Label(targetPanel, SWT.NONE);
        l2.setLayoutData(GridDataBuilder.swtDefaults().align(SWT.FILL, SWT.CENTER).create());
        l2.setText("IntelliShell Script Target File");
        l2.setFont(JFaceResources.getFontRegistry().getBold("org.eclipse.jface.defaultfont"));

        // Keeps targetFile in step with the model's path changes. A null path becomes an empty
        // Optional, and calls that arrive after the pane is disposed are ignored.
        this.model.addListener((Consumer<String>) (path) -> {
            if (!SwtUtils.isDisposed(this)) {
                this.targetFile = Optional.ofNullable(path);
            }
        });


        // The arguments are, in order, the text-change handler, the browse action, and a supplier
        // that computes TargetFilePaths.targetPath from the current capabilities.
        this.targetFileField = new TargetFileField(targetPanel,
                (Consumer<String>) (path) -> this.onTargetFileChanged(path),
                () -> this.chooseTargetFile(this.model),
                () -> TargetFilePaths.targetPath(((ConnectionCapabilities) this.configSupplier.get()).getOutputFolder(),
                        this.model,
                        ((ConnectionCapabilities) this.configSupplier.get()).outputOptions, ((ConnectionCapabilities) this.configSupplier.get()).getFileNameTemplate()));
        // Validity and path reports are copied onto the model's target when one exists; with no
        // target they are dropped.
        this.targetFileField.addValidityListener((Consumer<Boolean>) (validPath) -> {
            if (this.model.getTarget() != null) {
                this.model.getTarget().setValid(validPath);
            }
        });
        this.targetFileField.addPathListener((Consumer<String>) (invalidPath) -> {
            if (this.model.getTarget() != null) {
                this.model.getTarget().setInvalidPath(invalidPath);
            }
        });
        // Every path report also raises onChange, subject to suppressUpdates.
        this.targetFileField.addPathListener((Consumer<String>) (s) -> onChange.run());
        this.targetFileField.setErrorMessage(FileNameSanitizer.INVALID_PATH_MESSAGE);
        this.targetFileField.setFileExtension(this.model.getFileExtension());

        // A target already marked invalid restores the text that was entered so it can be
        // corrected. Otherwise the default path is split by the output options and rejoined with
        // File.separator; for example, parts out and db.js become out/db.js on Unix.
        if (this.model.getTarget() != null && !this.model.getTarget().isValid()) {
            this.targetFileField.setPath(this.model.getTarget().getInvalidPath());
        } else {
            String path = TargetFilePaths.defaultTargetPath(((ConnectionCapabilities) this.configSupplier.get()).getOutputFolder(), this.model, ((ConnectionCapabilities) this.configSupplier.get()).outputOptions, ((ConnectionCapabilities) this.configSupplier.get()).getFileNameTemplate());
            List items = TargetFilePaths.splitPath(path, ((ConnectionCapabilities) this.configSupplier.get()).outputOptions);
            String p = String.join(File.separator, items);
            this.targetFileField.setPath(p);
        }
        if (SwtUtils.isNotDisposed(panel)) {
            panel.layout(true, true);
        }
    }

    private String chooseTargetFile(ScriptJobUnit model) {
        // The dialog starts from the model-reported path, or from the computed default when none
        // has been reported. Its file name fills the name box, and the full path becomes the
        // filter path.
        Path defaultPath = Paths.get((String) this.targetFile.orElse(TargetFilePaths.defaultTargetPath(((ConnectionCapabilities) this.configSupplier.get()).getOutputFolder(), model, ((ConnectionCapabilities) this.configSupplier.get()).outputOptions, ((ConnectionCapabilities) this.configSupplier.get()).getFileNameTemplate())));
        // The first filter is "*" followed by the model's file extension (an extension of .js
        // gives *.js), plus an all-files filter; whatever open returns goes back to
        // TargetFileField.
        return ((FileDialogBuilder) ((FileDialogBuilder) ((FileDialogBuilder) (new FileDialogBuilder(this.getShell(), "Select target file"))
                .filters(new FileTypeFilter("Text Files", "*" + model.getFileExtension()), FileTypeFilter.ALL_FILES))
                .fileName(DocumentMessages.toText(defaultPath.getFileName())))
                .filterPath(defaultPath.toString()))
                .open();
    }

    private void onTargetFileChanged(String textValue) {
        // Edits are ignored only when updates are muted and a target already exists, so the first
        // path set during construction still creates the model's target.
        if (this.suppressUpdates && this.model.getTarget() != null) return;
        List fileInfo = TargetFilePaths.splitPath(textValue, ((ConnectionCapabilities) this.configSupplier.get()).outputOptions);
        String path = String.join(File.separator, fileInfo);
        // Each accepted edit replaces the model's target with a new ScriptTarget built from the
        // rejoined path.
        this.model.setTarget(new ScriptTarget(DocsView.fromPath(path)));
        this.onChange.run();
    }

    /**
     * Function responsible for refreshing the tab and its widgets/ composite items.
     */
    public void refreshView() {
        // Redraws the source label from the model before laying the pane out again.
        this.sourceField.update(this.model.getSource());
        this.layout(true, true);
    }

    /**
     * Function to invoke when the source connection is modified
     */
    protected void onSourceChanged() {
        // While muted, neither the label nor the onChange listeners are updated; callers still run
        // openScript afterwards.
        if (!this.suppressUpdates) {
            this.refreshView();
            this.onChange.run();
        }
    }

    /**
     * Function which updates the target source file when the selected source is changed
     */
    protected void refreshTargetFile() {
        // The computed path is shown normally. While updates are muted, the model target's own
        // description is shown instead, and the computed path is used only when there is no model.
        String a = TargetFilePaths.targetPath(((ConnectionCapabilities) this.configSupplier.get()).getOutputFolder(), this.model, ((ConnectionCapabilities) this.configSupplier.get()).outputOptions, ((ConnectionCapabilities) this.configSupplier.get()).getFileNameTemplate());
        if (!this.suppressUpdates) {
            this.targetFileField.setPath(a);
        } else {
            this.targetFileField.setPath(null != this.model ? this.model.getTarget().describe() : a);
        }

    }
}
