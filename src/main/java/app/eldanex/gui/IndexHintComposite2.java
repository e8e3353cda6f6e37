/*
 * SWT panel that lets the user turn an index hint on and choose one of three forms: a $natural
 * collection scan with a direction, an existing index name from a dropdown filled by a supplier,
 * or a JSON index specification typed into a code editor. useIndexHint and indexHintType hold the
 * chosen mode. updateEnabledState, refreshEditors and computeHintValue turn those fields plus the
 * widget contents into hintValue and errorMessage, which callers read through getHintValue and
 * getErrorMessage. setHint goes the other way, mapping a BsonString or BsonDocument back onto the
 * widgets. Changes are announced through notifyStateChanged and fireChanged, and captureState with
 * the state constructor carries the settings across sessions under fixed keys.
 */
package app.eldanex.gui;

import com.thoughtworks.xstream.XStream;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.bson.BSONException;
import org.bson.BsonDocument;
import org.bson.BsonInt32;
import org.bson.BsonInt64;
import org.bson.BsonNumber;
import org.bson.BsonString;
import org.bson.BsonValue;
import org.bson.json.JsonParseException;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;

import t3.utils.state.CompositeBase;
import t3.utils.state.CompositeKind;
import t3.utils.state.Restorable;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.GridLayoutBuilder;
import t3.utils.swt.SwtUtils;
import t3.utils.swt.ToolBarFinder;

/**
 * Reusable index hint picker with optional session-persistence via {@link Restorable}.
 */
public final class IndexHintComposite2 extends Composite implements Restorable {

    /** Checkbox that toggles whether an index hint is applied at all. */
    public final Button useIndexHintCheckbox;

    // ── state ─────────────────────────────────────────────────────────────────

    private final Composite controlsComposite;
    /**
     * Radio buttons for the three hint forms; updateEnabledState sets each one's selection to
     * whether indexHintType matches it, whatever was clicked before.
     */
    Button            collectionScanButton;
    private Combo    scanDirectionCombo;   // $natural sort direction
    public Button            indexNameButton;
    private Combo    indexNameCombo;       // existing-index picker
    Button            indexSpecButton;
    t3.utils.editor.widgets.CodeEditor            indexSpecEditor;
    /**
     * Editor text at the last notification; the modify listener compares against it so only real
     * text changes recompute and notify. It starts null, so the first edit always counts.
     */
    String                    lastSpecText;

    /**
     * Mirrors the checkbox; when false, computeHintValue yields no hint and the controls are
     * disabled.
     */
    private boolean     useIndexHint   = false;
    IndexHintType indexHintType  = IndexHintType.COLLECTION_SCAN;
    /**
     * Result of computeHintValue; null when the hint is off, when no index name is selected, or
     * when the spec editor is empty.
     */
    private BsonValue   hintValue      = null;
    /**
     * Runnables run by fireChanged; there is no duplicate check, so a listener added twice runs
     * twice.
     */
    private final List listeners    = new ArrayList();
    private Supplier                  indexNamesSupplier;
    private Runnable                  updateQueryCodeCallback;
    /**
     * Parse error text from the spec editor; cleared at the start of each computeHintValue, so it
     * reflects only the latest computation.
     */
    private String                    errorMessage;
    /**
     * Name read from saved state; while set, refreshIndexNames selects that name's new position
     * instead of the previous index.
     */
    public String              indexName      = null;

    private static final String STATE_KEY = "IndexHintComposite";

    // ── factory ───────────────────────────────────────────────────────────────

    /**
     * Factory method honouring {@link Restorable} session persistence.
     *
     * @param parent               parent composite
     * @param style                SWT style bits
     * @param indexNamesSupplier   supplies the list of selectable index names
     * @param updateQueryCodeWidget callback invoked when the index names are refreshed
     */
    public static IndexHintComposite2 create(Composite parent, int style,
                                                Supplier indexNamesSupplier,
                                                Runnable updateQueryCodeWidget) {
        // These four key names are read back with casts by the restoring constructor, so renaming
        // a key or changing a value's type here breaks restoration.
        CompositeKind key = new CompositeKind(
                "parent",               parent,
                "style",               style,
                "indexNamesSupplier",   indexNamesSupplier,
                "updateQueryCodeWidget", updateQueryCodeWidget);
        IndexHintComposite2 w = Restorable.restore(
                IndexHintComposite2.class, key);
        // Only a freshly built panel gets initState; a restored one is returned as restore
        // produced it.
        if (w == null) {
            w = new IndexHintComposite2(
                    parent, style, indexNamesSupplier, updateQueryCodeWidget);
            w.initState();
        }
        return w;
    }

    /** Restores state from a previous session. */
    IndexHintComposite2(IndexHintComposite state, CompositeKind key) {
        // Builds all widgets first through the normal constructor, so the saved state below is
        // applied to existing controls.
        this((Composite) key.get("parent"),
             ((Integer) key.get("style")).intValue(),
             (Supplier) key.get("indexNamesSupplier"),
             (Runnable) key.get("updateQueryCodeWidget"));

        if (state.get("useIndexHint") != null) {
            useIndexHint = (Boolean) state.get("useIndexHint");
        }
        if (state.get("indexHintType") != null) {
            // Version 1 states hold the enum itself; later ones hold its name, matching
            // captureState, which writes indexHintType.name().
            if (state.getVersion() == 1) {
                indexHintType = (IndexHintType) state.get("indexHintType");
            } else {
                indexHintType = IndexHintType.valueOf((String) state.get("indexHintType"));
            }

            // States up to version 2 saved each child widget separately; newer ones use the flat
            // keys written by captureState. Child widgets are restored only when a hint type was
            // saved.
            if (state.getVersion() <= 2) {
                restoreChild(scanDirectionCombo, "scanDirectionDropDown");
                restoreChild(indexNameCombo,     "indexNamesDropDown");
                restoreChild(indexSpecEditor,   "indexSpecEditor");
                completeRestore();
            } else {
                restoreState(state);
            }
        }
        // The checkbox is synced and enablement recomputed only after all fields are set, which
        // also recomputes hintValue from the restored widgets.
        useIndexHintCheckbox.setSelection(useIndexHint);
        updateEnabledState();
    }

    // ── normal constructor ────────────────────────────────────────────────────

    public IndexHintComposite2(Composite parent, int style,
                                  Supplier indexNamesSupplier,
                                  Runnable updateQueryCodeWidget) {
        super(parent, style);
        this.indexNamesSupplier      = indexNamesSupplier;
        this.updateQueryCodeCallback = updateQueryCodeWidget;

        // Two-column grid; the checkbox and the controls composite each span both columns.
        setLayout(GridLayoutBuilder.create().margins(0, 8).columns(2).build());

        // checkbox
        useIndexHintCheckbox = SwtUtils.createCheckbox(this);
        useIndexHintCheckbox.setText("Use index hint");
        useIndexHintCheckbox.setLayoutData(
                GridDataBuilder.create().grab(true, false).span(2, 1).build());
        useIndexHintCheckbox.addSelectionListener(new IndexHintSelectionListener(this));

        // controls composite
        controlsComposite = new Composite(this, SWT.NONE);
        controlsComposite.setLayoutData(
                GridDataBuilder.create().grab(true, false).span(2, 1).build());
        controlsComposite.setLayout(
                GridLayoutBuilder.create().margins(20, 5).columns(2).build());

        // Order matters: refreshIndexNames inside createIndexNameControls reads the checkbox and
        // indexNameButton, so both must exist first, and updateEnabledState below touches every
        // radio button and editor, so it must run after all three.
        createScanControls();
        createIndexNameControls();
        createSpecControls();

        updateEnabledState();
    }

    // ── public API ────────────────────────────────────────────────────────────

    /** Enables or disables the index-hint support. */
    public void setUseIndexHint(boolean use) {
        // Field, checkbox, enablement (which recomputes hintValue), then notifications, so
        // listeners see the new hint.
        useIndexHint = use;
        useIndexHintCheckbox.setSelection(use);
        updateEnabledState();
        notifyStateChanged();
        fireChanged();
    }

    // ── state helpers ─────────────────────────────────────────────────────────

    void restoreState(IndexHintComposite state) {
        if (state.get("collectionScanIndex") != null) {
            // Combo.select ignores out-of-range indexes, so a stored index beyond the current
            // items leaves the selection unchanged.
            scanDirectionCombo.select((int) state.get("collectionScanIndex"));
        }
        if (state.get("indexName") != null) {
            // The name is kept and selected now; refreshIndexNames later uses it to select the
            // matching entry after reloading.
            indexName = (String) state.get("indexName");
            // indexOf returns -1 for a name absent from the current list, and select ignores that.
            indexNameCombo.select(indexNameCombo.indexOf(indexName));
        }
        if (state.get("indexSpecText") != null) {
            indexSpecEditor.setText((String) state.get("indexSpecText"));
        }
    }

    // ── UI construction ───────────────────────────────────────────────────────

    private void createScanControls() {
        Composite row = new Composite(controlsComposite, SWT.NONE);
        row.setLayout(GridLayoutBuilder.create().build());
        row.setLayoutData(GridDataBuilder.create().build());

        // Starts selected, matching the default indexHintType of COLLECTION_SCAN.
        collectionScanButton = new Button(row, SWT.RADIO);
        collectionScanButton.setText("Perform collection scan:");
        collectionScanButton.setSelection(true);
        collectionScanButton.setLayoutData(
                GridDataBuilder.create().align(SWT.LEFT, SWT.TOP).build());
        collectionScanButton.addSelectionListener(new CollectionScanSelectionAdapter(this));

        // Added to controlsComposite rather than the row, so it fills the second grid column
        // beside the row holding the radio button.
        scanDirectionCombo = (Combo) ToolBarFinder.COMBO.create(controlsComposite);
        scanDirectionCombo.setLayoutData(
                GridDataBuilder.create().grab(true, false).build());
        // Items are SortOrder toString values; computeHintValue maps the chosen item back with
        // SortOrder.fromString and applyNaturalHint finds items by toString, so the text must
        // round-trip.
        Arrays.stream(SortOrder.values())
              .forEach(so -> scanDirectionCombo.add(so.toString()));
        // Keeps the selection index non-negative, because computeHintValue passes it straight to
        // getItem, which rejects -1.
        scanDirectionCombo.select(0);
        scanDirectionCombo.addSelectionListener(new PanelSelectionListener(this));
    }

    private void createIndexNameControls() {
        Composite row = new Composite(controlsComposite, SWT.NONE);
        row.setLayout(GridLayoutBuilder.create().build());
        row.setLayoutData(GridDataBuilder.create().build());

        indexNameButton = new Button(row, SWT.RADIO);
        indexNameButton.setText("Select index name:");
        indexNameButton.setLayoutData(
                GridDataBuilder.create().align(SWT.LEFT, SWT.TOP).build());
        indexNameButton.addSelectionListener(new IndexNameSelectionListener(this));

        indexNameCombo = (Combo) ToolBarFinder.COMBO.create(controlsComposite);
        indexNameCombo.setLayoutData(
                GridDataBuilder.create().grab(true, false).build());
        // Fills the dropdown from the supplier; with a null supplier it stays empty and the select
        // below has nothing to choose.
        refreshIndexNames();
        indexNameCombo.select(0);
        indexNameCombo.addSelectionListener(new ResetListener(this));
        indexNameCombo.addMouseListener(new MouseDownForwarder(this));
    }

    private void createSpecControls() {
        Composite row = new Composite(controlsComposite, SWT.NONE);
        row.setLayout(GridLayoutBuilder.create().build());
        // Height hint of 100 pixels for the row that holds the spec radio button.
        row.setLayoutData(GridDataBuilder.create().hint(SWT.DEFAULT, 100).build());

        indexSpecButton = new Button(row, SWT.RADIO);
        indexSpecButton.setText("Provide index specification:");
        indexSpecButton.addSelectionListener(new ResetSelectionListener(this));

        indexSpecEditor = new t3.utils.editor.widgets.CodeEditor(
                controlsComposite,
                SWT.BORDER,
                t3.utils.editor.EditorLanguage.JAVA_JSON,
                6);
        // Set before the modify listener is added, so the initial template triggers no
        // recomputation or notification; once its comment lines are stripped it parses to an empty
        // document.
        indexSpecEditor.setText("{\n\t" + SPEC_TEMPLATE + "\n}");
        indexSpecEditor.addModifyListener((ModifyListener) event -> {
            String text = indexSpecEditor.getText();
            // Skips modify events whose text equals the last notified text; lastSpecText is
            // updated only after listeners have run.
            if (!text.equals(lastSpecText)) {
                computeHintValue();
                notifyStateChanged();
                fireChanged();
                lastSpecText = text;
            }
        });
        indexSpecEditor.getTextWidget()
                       .addKeyListener(new QueryTextKeyListener(this));
    }

    private void updateEnabledState() {
        // Rows holding the radio buttons are plain composites, so their buttons are enabled in the
        // inner loop; the code editor is excluded from that loop and enabled only as a single
        // child.
        for (Control child : controlsComposite.getChildren()) {
            if (child instanceof Composite && !(child instanceof t3.utils.editor.widgets.CodeEditor)) {
                for (Control gc : ((Composite) child).getChildren()) {
                    gc.setEnabled(useIndexHint);
                }
            }
            child.setEnabled(useIndexHint);
        }
        // Radio selection follows indexHintType, not the last click.
        collectionScanButton.setSelection(indexHintType == IndexHintType.COLLECTION_SCAN);
        indexNameButton.setSelection(indexHintType == IndexHintType.INDEX_NAME);
        indexSpecButton.setSelection(indexHintType == IndexHintType.INDEX_SPEC_DOC);
        // Runs last so the per-mode enabling it applies overrides the blanket enabling above.
        refreshEditors();
    }

    final void refreshEditors() {
        // Only the active mode's editor is enabled, and only while the hint is on; e.g. INDEX_NAME
        // with the hint on enables just the index-name dropdown.
        scanDirectionCombo.setEnabled(useIndexHint
                && indexHintType == IndexHintType.COLLECTION_SCAN);
        indexNameCombo.setEnabled(useIndexHint
                && indexHintType == IndexHintType.INDEX_NAME);
        indexSpecEditor.setEnabled(useIndexHint
                && indexHintType == IndexHintType.INDEX_SPEC_DOC);
        // Each enablement refresh also recomputes hintValue and errorMessage.
        computeHintValue();
    }

    final void computeHintValue() {
        // Stays null unless a branch below sets it, so a disabled hint gives Optional.empty from
        // getHintValue.
        BsonValue newValue = null;
        errorMessage = null;

        if (useIndexHint) {
            switch (indexHintType) {
                case COLLECTION_SCAN: {
                    int dirIdx = scanDirectionCombo.getSelectionIndex();
                    SortOrder order = SortOrder.fromString(
                            scanDirectionCombo.getItem(dirIdx));
                    // NATURAL gives {"$natural": 1} and REVERSE gives {"$natural": -1}; any other
                    // SortOrder leaves no hint.
                    if (order == SortOrder.NATURAL) {
                        newValue = new BsonDocument("$natural",
                                new BsonInt32(1));
                    } else if (order == SortOrder.REVERSE) {
                        newValue = new BsonDocument("$natural",
                                new BsonInt32(-1));
                    }
                    break;
                }
                case INDEX_NAME: {
                    int idx = indexNameCombo.getSelectionIndex();
                    // -1 means nothing is selected, e.g. with an empty index list, and leaves no
                    // hint.
                    if (idx >= 0) {
                        newValue = new BsonString(indexNameCombo.getItem(idx));
                    }
                    break;
                }
                case INDEX_SPEC_DOC:
                    // Empty editor text means no hint and no error.
                    if (!indexSpecEditor.getText().isEmpty()) {
                        // Assigned before parsing, so when parsing fails hintValue ends up as this
                        // empty document with errorMessage set.
                        newValue = new BsonDocument();
                        try {
                            // strip "// comments" before parsing
                            String json = indexSpecEditor.getText()
                                    .replaceAll("//.*(?=\\n)", "");
                            // The lookahead needs a newline after the comment, so a // comment on
                            // the last line without a trailing newline stays in the text passed to
                            // parse. Example: the default template becomes {\n\t\n\t\n} and parses
                            // to an empty document.
                            newValue = BsonDocument.parse(json);
                        } catch (JsonParseException | BSONException ex) {
                            errorMessage = ex.getMessage();
                        } catch (NumberFormatException ex) {
                            // The prefix marks a malformed number in the text returned by
                            // getErrorMessage.
                            errorMessage = "Illegal number: " + ex.getMessage();
                        }
                    }
                    break;
            }
        }
        hintValue = newValue;
    }

    // ── API ───────────────────────────────────────────────────────────────────

    /** Applies an existing hint value. */
    public void setHint(BsonValue hint) throws AppException {
        // A null hint switches the hint off; a BsonString selects an index name, a document with
        // $natural a collection scan, and any other document a specification; other BSON types
        // throw.
        if (hint != null) {
            useIndexHint = true;
            if (hint instanceof BsonString) {
                applyIndexNameHint((BsonString) hint);
            } else if (hint instanceof BsonDocument) {
                BsonDocument hintDoc = (BsonDocument) hint;
                if (hintDoc.containsKey("$natural")) {
                    applyNaturalHint(hintDoc);
                } else {
                    applySpecHint(hintDoc);
                }
            } else {
                throw new AppException(
                        "The hint must either be an index name or an index specification document.");
            }
        } else {
            useIndexHint = false;
            hintValue = null;
        }
        // Syncing the checkbox and enablement after the branch recomputes hintValue from the
        // widgets just set. Only notifyStateChanged runs here, not fireChanged, so change
        // listeners are not called by setHint.
        useIndexHintCheckbox.setSelection(useIndexHint);
        updateEnabledState();
        notifyStateChanged();
    }

    private void applyIndexNameHint(BsonString hint) throws AppException {
        // Only names already in the dropdown are accepted; a name absent from the list throws
        // instead of being added.
        int idx = indexNameCombo.indexOf(hint.getValue());
        if (idx < 0) {
            throw new AppException(String.format(
                    "Index with the name \"%s\" does not exist in the current collection.",
                    hint.getValue()));
        }
        indexHintType = IndexHintType.INDEX_NAME;
        indexNameCombo.select(idx);
    }

    private void applyNaturalHint(BsonDocument hintDoc) throws AppException {
        BsonValue naturalVal = hintDoc.get("$natural");
        // A string value is accepted when it parses as a long, e.g. "-1" becomes -1 and selects
        // REVERSE, while "abc" throws.
        if (naturalVal instanceof BsonString) {
            try {
                naturalVal = new BsonInt64(
                        Long.parseLong(((BsonString) naturalVal).getValue()));
            } catch (NumberFormatException e) {
                throw new AppException(
                        "The value of the \"$natural\" field in the index hint must be an integer.");
            }
        }
        if (naturalVal instanceof BsonNumber) {
            indexHintType = IndexHintType.COLLECTION_SCAN;
            int dirIdx;
            // Zero and positive values pick NATURAL, negative values REVERSE, so {"$natural": 0}
            // shows as a forward scan.
            if (((BsonNumber) naturalVal).longValue() >= 0) {
                dirIdx = scanDirectionCombo.indexOf(SortOrder.NATURAL.toString());
            } else {
                dirIdx = scanDirectionCombo.indexOf(SortOrder.REVERSE.toString());
            }
            scanDirectionCombo.select(dirIdx);
        } else {
            throw new AppException(
                    "The value of the \"$natural\" field in the index hint must be an integer.");
        }
    }

    private void applySpecHint(BsonDocument hintDoc) {
        indexHintType = IndexHintType.INDEX_SPEC_DOC;
        // The document is written as JSON into the editor and then reformatted there.
        indexSpecEditor.setText(hintDoc.toJson());
        indexSpecEditor.formatContent();
    }

    /** Returns the validation error message, or {@code null} if the editor content is valid. */
    public String getErrorMessage() {
        return errorMessage;
    }

    /** Returns the current hint value, or {@link Optional#empty()} when no hint is active. */
    public Optional getHintValue() {
        return Optional.ofNullable(hintValue);
    }

    // ── listeners ─────────────────────────────────────────────────────────────

    public void addChangeListener(Runnable r) {
        listeners.add(r);
    }

    final void fireChanged() {
        // Runs every listener synchronously in registration order.
        listeners.forEach((Consumer<Runnable>) Runnable::run);
    }

    // ── index-name refresh ────────────────────────────────────────────────────

    /** Replaces the index-names supplier. */
    public void setIndexNamesSupplier(Supplier indexNamesSupplier) {
        this.indexNamesSupplier = indexNamesSupplier;
    }

    /** Refreshes the index-name dropdown from the current supplier. */
    public void refreshIndexNames() {
        if (indexNamesSupplier != null) {
            // Remembers the old position before removeAll clears it.
            int selected = indexNameCombo.getSelectionIndex();
            indexNameCombo.removeAll();
            ((Collection) indexNamesSupplier.get()).forEach((Consumer<String>) indexNameCombo::add);
            if (indexName != null) {
                // A stored indexName takes precedence over the old position; if the name is absent
                // from the new list, indexOf gives -1 and the fallback below applies.
                selected = indexNameCombo.indexOf(indexName);
            }
            // Falls back to the first entry when the position is -1 or past the new end, e.g. old
            // position 3 with a 2-item list selects 0.
            indexNameCombo.select(selected >= 0 && selected < indexNameCombo.getItemCount()
                           ? selected : 0);
            // Recomputes and notifies only when the hint is on and the index-name radio is
            // selected, since only then does the dropdown feed hintValue; the query-code callback
            // runs last.
            if (useIndexHintCheckbox.getSelection() && indexNameButton.getSelection()) {
                computeHintValue();
                notifyStateChanged();
                fireChanged();
                updateQueryCodeCallback.run();
            }
        }
    }

    // ── column-width helpers (for panel alignment) ────────────────────────────

    /** Computes preferred column widths for alignment with sibling panels. */
    public int[] computeColumnWidths() {
        // Index 0 becomes the widest Button child's preferred width and index 1 the widest Combo
        // or CodeEditor child's; only direct children of controlsComposite are measured.
        int[] widths = {0, 0};
        for (Control child : controlsComposite.getChildren()) {
            if (child instanceof Button) {
                widths[0] = Math.max(widths[0], child.computeSize(SWT.DEFAULT, SWT.DEFAULT).x);
            } else if (child instanceof Combo
                    || child instanceof t3.utils.editor.widgets.CodeEditor) {
                widths[1] = Math.max(widths[1], child.computeSize(SWT.DEFAULT, SWT.DEFAULT).x);
            }
        }
        return widths;
    }

    /** Applies externally computed column widths (for alignment). */
    public void applyColumnWidths(int[] widths) {
        // Expects at least two entries, as computeColumnWidths returns; Label children get the
        // first width as hint, Combo and CodeEditor children the second with horizontal grab.
        for (Control child : controlsComposite.getChildren()) {
            if (child instanceof Label) {
                child.setLayoutData(GridDataBuilder.create().hint(widths[0], SWT.DEFAULT).build());
            } else if (child instanceof Combo
                    || child instanceof t3.utils.editor.widgets.CodeEditor) {
                child.setLayoutData(
                        GridDataBuilder.create().grab(true, false).hint(widths[1], SWT.DEFAULT).build());
            }
        }
    }

    // ── persistence ───────────────────────────────────────────────────────────

    public static String getSubordinateStateKey() {
        return "indexHintComposite";
    }

    public IndexHintComposite captureState() {
        // Keys match those read by restoreState; the index is saved by name rather than position,
        // so a reordered index list still restores the same one.
        IndexHintComposite state = new IndexHintComposite();
        state.put("useIndexHint", useIndexHint);
        state.put("indexHintType", indexHintType.name());
        state.put("collectionScanIndex", scanDirectionCombo.getSelectionIndex());
        // With nothing selected the indexName key is left out, and restoreState then keeps the
        // current dropdown selection.
        if (indexNameCombo.getSelectionIndex() >= 0) {
            state.put("indexName",
                    indexNameCombo.getItem(indexNameCombo.getSelectionIndex()));
        }
        state.put("indexSpecText", indexSpecEditor.getText());
        return state;
    }

    @Override
    public CompositeBase getState() {
        // Restorable persistence goes through captureState, so both paths save the same keys.
        return captureState();
    }

    // ── XStream converter registration ────────────────────────────────────────

    public static void registerConverters(XStream stream) {
        // XStream writes and reads IndexHintType under this alias name.
        stream.aliasType("t3.eldanex.gui.cy",
                         IndexHintType.class);
    }

    // ── constants ─────────────────────────────────────────────────────────────

    private static final String SPEC_TEMPLATE =
            "// Provide a specification document \n" +
            "\t// describing an existing collection index";
}
