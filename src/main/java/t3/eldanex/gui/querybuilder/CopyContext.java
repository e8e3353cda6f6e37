/*
 * Provides an SWT panel with a collection combo, a Hide button and a visual query model, and turns
 * the model's filter, projection, sort, skip and limit into MongoDB shell find strings. Instances
 * come from create, which uses the result of Restorable.create when it is non-null and otherwise
 * builds a fresh panel. Edits in the model call fireInsertQuery, which hands the unformatted query
 * text to the insertQuery consumer. Changing the collection through setCollection triggers
 * refresh, which resets the editors and starts a FieldNameLoader thread. saveState captures widget
 * states and the model into a CopyJob, and the restoring constructor rebuilds the panel from the
 * same argument keys that create packs.
 */
package t3.eldanex.gui.querybuilder;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.math3.util.Pair;
import org.bson.json.JsonMode;
import org.bson.json.JsonWriterSettings;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

import t3.eldanex.mongodb.query.builder.QueryModel;
import app.utils.DocumentUtils;
import t3.utils.conversion.ConversionException;
import t3.utils.document.MessageNode;
import t3.utils.gui.icons.IconKey;
import t3.utils.gui.icons.IconRegistry;
import t3.utils.keys.KeyBindings;
import t3.utils.actions.MenuAction;
import t3.utils.query.find.FindQuery;
import app.utils.hex.JsonDocumentReader;
import t3.utils.mongo.json.parse.ProjectionParser;
import t3.utils.state.CompositeBase;
import t3.utils.state.CompositeKind;
import t3.utils.state.Restorable;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.GridLayoutBuilder;
import t3.utils.swt.SwtUtils;
import t3.utils.swt.ToolBarFinder;
import t3.utils.text.Escapers;
import t3.utils.logging.TelemetryReporter;

public final class CopyContext
extends Composite
implements Restorable {
    /**
     * Built in the constructor after the header; fireInsertQuery and toFindString both read the
     * query parts from it.
     */
    final QueryModel        queryModel;
    Combo                   collectionCombo;
    private Consumer        insertQuery;
    Runnable                hideQueryBuilder;
    Supplier                schemaScannerSupplier;
    String                  database;
    /**
     * Active collection name used in the generated strings; database is read only by setQuery when
     * checking whether a query belongs to this builder.
     */
    String                  collection;
    String                  collectionLabel;
    /**
     * Maps combo labels to collection names; lookups fall back to the raw combo text when a label
     * is missing.
     */
    Map<String,String>      collections = new HashMap<>();
    /**
     * Spaces per indent level in toFindString output; stays 0 until setIndentSize is called.
     */
    private int             indentSize;
    /**
     * writes db.getCollection(...) even for collection names that are simple identifiers
     */
    private boolean         useGetCollection = true;
    private static final String NAME = "IntelliShellQueryBuilder";

    /**
     * When Restorable.create returns null, a new panel is constructed and onCreated is called;
     * otherwise the restored instance is returned as is.
     */
    public static CopyContext create(Composite pParent,
                                                   Supplier pSchemaScannerSupplier,
                                                   Runnable pRunQueryCallback,
                                                   Consumer pSetQueryQollection,
                                                   Consumer pInsertQuery,
                                                   Runnable pHideQueryBuilder) {
        CompositeKind lArgs = new CompositeKind(
                "parent", pParent,
                "schemaScannerSupplier", pSchemaScannerSupplier,
                "runQueryCallback", pRunQueryCallback,
                "setQueryCollection", pSetQueryQollection,
                "insertQuery", pInsertQuery,
                "hideQueryBuilder", pHideQueryBuilder);

        CopyContext lReturn = Restorable.create( CopyContext.class, lArgs);

        if ( lReturn == null) {
            lReturn = new CopyContext( pParent, pSchemaScannerSupplier, pRunQueryCallback, pSetQueryQollection, pInsertQuery, pHideQueryBuilder);
            lReturn.onCreated();
        }

        return lReturn;
    }


    private CopyContext(Composite pParent,
                                      Supplier pSchemaScannerSupplier,
                                      Runnable pRunQueryCallback,
                                      Consumer pSetQueryQollection,
                                      Consumer pInsertQuery,
                                      Runnable pHideQueryBuilder) {
        // The one-column grid stacks children in creation order, so the header built next sits
        // above the query model.
        super(pParent, SWT.BORDER);

        setLayout(GridLayoutBuilder.newBuilder().numColumns(1).equalWidth(false).extendedMargins(0,0,0,0).margins(0,0).spacing(5,0).build());

        setLayoutData(GridDataBuilder.newBuilder().align(SWT.FILL, SWT.FILL).grab(true, true).build());
        // Must run before the listeners below are added, because it creates collectionCombo.
        buildHeader();
        // The first three callbacks only regenerate the inserted query; the fourth logs telemetry,
        // inserts the query and only then runs it, so the run sees the updated text.
        queryModel = QueryModel.create(
                this,
                pEvent -> fireInsertQuery(),
                pEvent -> fireInsertQuery(),
                pEvent -> fireInsertQuery(),
                () -> {
                    TelemetryReporter.INSTANCE.logExecutedVisualQueryBuilder("IntelliShell");
                    fireInsertQuery();
                    pRunQueryCallback.run();
                }
        );
        this.schemaScannerSupplier = pSchemaScannerSupplier;
        this.insertQuery = pInsertQuery;
        this.hideQueryBuilder = pHideQueryBuilder;
        collectionCombo.addSelectionListener(new CollectionSelectionListener(this, pSetQueryQollection));
        collectionCombo.addFocusListener(new CollectionFocusListener(this));
        
    }


    /**
     * Restoring constructor: reads the callbacks under the same keys create stores them with, then
     * calls onRestored once the panel is fully built.
     */
    CopyContext( CopyJob pState, CompositeKind pArgs ) {
        this(   (Composite) pArgs.get("parent"),
                (Supplier) pArgs.get("schemaScannerSupplier"),
                (Runnable) pArgs.get("runQueryCallback"),
                (Consumer) pArgs.get("setQueryCollection"),
                (Consumer) pArgs.get("insertQuery"),
                (Runnable) pArgs.get("hideQueryBuilder") );


        onRestored();
    };
    
    
    
    
    private void buildHeader() {
        Composite lComp = new Composite(this, SWT.NONE);
        lComp.setLayoutData(GridDataBuilder.newBuilder().align(SWT.FILL, SWT.FILL).grab(true, false).build());
        // Four columns hold the label, the combo and the Hide button in a single row.
        lComp.setLayout(GridLayoutBuilder.newDefaultBuilder().numColumns(4).margins(5, 5).build());

        Label lLabel = new Label(lComp, SWT.NONE);
        lLabel.setLayoutData(GridDataBuilder.newBuilder().align(SWT.FILL, SWT.CENTER).build());
        lLabel.setText("Collection:");

        collectionCombo = ( Combo ) ToolBarFinder.COMBO.create( lComp ); // create Combo instance
        collectionCombo.setLayoutData(GridDataBuilder.newBuilder().align(SWT.FILL, SWT.CENTER).grab(true, false).build());
        // This reload listener is registered before the selection listener the constructor adds,
        // so it is notified first.
        collectionCombo.addSelectionListener( new CollectionReloadListener(this));
        registerWidget( collectionCombo, "comboCollections" );


        Button lHideBtn = new Button(lComp, SWT.PUSH);
        lHideBtn.setLayoutData(GridDataBuilder.newBuilder().align(SWT.FILL, SWT.CENTER).grab(false, false).build());
        lHideBtn.setText( "Hide");
        lHideBtn.addSelectionListener( new HideButtonListener(this));
    }


    public void setUseGetCollection( boolean pFlag ) {
        useGetCollection = pFlag;
    }


    public void setModelEnabled(boolean b) {
        queryModel.setEnabled(b);
    }

    /**
     * The model ends up enabled after this call, even if it was disabled before.
     */
    public void clear() {
        queryModel.setEnabled(false);
        queryModel.clear();
        queryModel.setEnabled(true);
    }

    public void resetModel() {
        queryModel.reset();
    }

    public void setFields(List<String> fields) {
        queryModel.setFields(fields);
    }

    /**
     * Only replaces the builder's query when the model reports that it matches the current
     * database and collection.
     */
    public void setQuery(FindQuery findQuery) {
        try {
            if (queryModel.matches(            findQuery,
                                                        database,
                                                        collection)) {
                queryModel.setQuery(findQuery);
            }
        }
        catch (ConversionException e) {
            // leave the builder unchanged
        }
    }

    /**
     * Keys are the combo labels and values are the collection names. A null map leaves the combo
     * empty and skips restoring saved state, while the collections field is set to an empty map.
     */
    public void setCollections(Map<String, String> value) {
        collections = value == null ? new HashMap<>() : value;
        collectionCombo.removeAll();

        if ( value == null )
            return;

        // Labels are ordered by String.compareTo, which is case-sensitive, so "Zeta" is listed
        // before "alpha".
        List<String> lSortedNames = value.keySet().stream().sorted(String::compareTo).toList();
        for ( String lCollName: lSortedNames)
            collectionCombo.add(lCollName);
        
        // Runs only after the combo has items; a null map returns earlier and skips it.
        applyRestoredState();
    }

    public void setIndentSize(int indentSize) {
        this.indentSize = indentSize;
    }

    /**
     * Compact JSON is used where the line fits in lineWidth; otherwise the find arguments move
     * onto their own indented lines.
     */
    public String toFindString(int lineWidth) {
        StringBuilder buf = new StringBuilder();
        buf.append("db");
        String acivCollectionText = collection;
        // A blank collection is rendered as "unknown".
        if (StringUtils.isBlank(acivCollectionText)) acivCollectionText = "unknown";
        // The short form applies only when useGetCollection is false; "orders" gives db.orders,
        // while "my-coll" still uses getCollection because '-' is not a Java identifier character.
        if (! useGetCollection &&
                isSimpleIdentifier( acivCollectionText) )
            buf.append(".").append(acivCollectionText);
        else
            buf.append(".getCollection(\"").append(Escapers.JAVASCRIPT.escape(acivCollectionText)).append('"').append(")");
        buf.append(".find(");
        final String indent = StringUtils.repeat(' ', this.indentSize);
        // Formats the compact single-line form first and switches to the indented multi-line form
        // only when that is longer than width; a width of Integer.MAX_VALUE therefore always
        // yields the compact form.
        BiFunction<String, Integer, String> format = (filter, width) -> {
            String projectionWithoutPositional = formatJson(filter, indent, false);
            // if at the beginning the string fits into the line - ok, return a simple string
            if (projectionWithoutPositional.length() <= width) {
                return projectionWithoutPositional;
            }
            // else return a multiline string
            return formatJson(filter, indent, true);
        };
        String filter = queryModel.getFilter();
        String projection = queryModel.getProjection();
        String sort = queryModel.getSort();
        int skip = queryModel.getSkip();
        int limit = queryModel.getLimit();


        String formattedFilter = format.apply(filter, Integer.MAX_VALUE);
        String formattedProjection = format.apply(projection, Integer.MAX_VALUE);
        String formattedSort = format.apply(sort, Integer.MAX_VALUE);
        String lineAfterFindForThreeParams = formattedFilter + ", " + formattedProjection + ")";
        // After "db.getCollection(\"orders\").find(" the line is 32 characters long, so with
        // lineWidth 80 the arguments wrap once the compact filter, ", ", the projection and ")"
        // together exceed 48 characters.
        boolean multiLine = currentLineLength(buf) + lineAfterFindForThreeParams.length() > lineWidth;
        if (multiLine) buf.append("\n");

        // Width 0 forces the multi-line form when wrapping; otherwise the filter may use the rest
        // of the current line.
        String formattedQuery = format.apply(formattedFilter, multiLine ? 0 : lineWidth - currentLineLength(buf));
        if (multiLine) formattedQuery = indentLines(formattedQuery, indent);
        buf.append(formattedQuery);

        // An empty projection "{}" is left out of the find call.
        if (!projection.equals("{}")) {
            buf.append(", ");
            if (multiLine) buf.append("\n");
            String formattedProjectionStr = format.apply(formattedProjection, multiLine ? 0 : lineWidth - currentLineLength(buf));
            if (multiLine) formattedProjectionStr = indentLines(formattedProjectionStr, indent);
            buf.append(formattedProjectionStr);
        }
        if (multiLine) buf.append("\n");
        buf.append(")");

        if (!sort.equals("{}")) {
            buf.append(".sort(");
            // Sort gets whatever room remains on the current line, regardless of multiLine; if it
            // wraps, it is indented and placed between newlines.
            String formattedSortStr = format.apply(formattedSort, lineWidth - currentLineLength(buf));
            if (containsNewline(formattedSortStr)) formattedSortStr = indentLines(formattedSortStr, indent);
            if (containsNewline(formattedSortStr)) buf.append("\n");
            buf.append(formattedSortStr);
            if (containsNewline(formattedSortStr)) buf.append("\n");
            buf.append(")");
        }
        // Skip and limit are written only when positive, so 0 leaves them out.
        if (skip > 0) buf.append(".skip(").append(skip).append(")");
        if (limit > 0) buf.append(".limit(").append(limit).append(")");
        return buf.toString();
    }

    private boolean containsNewline(String string) {
        return string.contains("\n");
    }

    /**
     * Returns the characters after the last newline plus one, so "ab\ncd" gives 3; text without a
     * newline returns its full length.
     */
    private int lastLineLength(String string) {
        int lastLineBreak = string.lastIndexOf("\n");
        if (lastLineBreak < 0) return string.length();
        return string.length() - lastLineBreak;
    }

    private int currentLineLength(StringBuilder buf) {
        return lastLineLength(buf.toString());
    }

    /**
     * Prefixes the first line and every line after a newline, so "a\nb" with two spaces becomes "
     * a\n  b".
     */
    private String indentLines(String str, String indent) {
        return indent + str.replace("\n", "\n" + indent);
    }

    /**
     * Parses the text with ProjectionParser, writes the resulting document as shell-mode JSON and
     * puts back the placeholders from the parse result; a ConversionException returns the input
     * unchanged.
     */
    private String formatJson(String str, String indent, boolean newlines) {
        JsonWriterSettings settings = JsonWriterSettings.builder()
                .indent(newlines)
                .indentCharacters(indent)
                .outputMode(JsonMode.SHELL)
                .build();
        String document = str;
        try {
            Pair pair = new ProjectionParser().parse("" +
                    "" + str, false, false);
            document = DocumentUtils.toJson(JsonDocumentReader.toDocument((MessageNode) pair.getSecond()), settings);
            document = t3.utils.conversion.ShellSyntax.restorePlaceholders(document, (Set) pair.getFirst());
        } catch (ConversionException e) {
            // keep the query as it is
        }
        return document;
    }

    /**
     * Uses Java identifier rules: "_id2" passes and "2x" fails.
     */
    private static boolean isSimpleIdentifier(String s) {
        for (int i = 0; i < s.length(); i++) {
            if ((i == 0 && !Character.isJavaIdentifierStart(s.charAt(i))) || (i > 0 && !Character.isJavaIdentifierPart(s.charAt(i)))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Compares the new name with the collection currently shown in the combo, resolved through the
     * label map. For example, if the combo shows "Orders", mapped to "orders", and the field is
     * already "orders", then setCollection("orders") changes nothing and does not refresh.
     */
    public void setCollection(String collection) {
        String text = collectionCombo.getText();
        String currentCollection = collections.getOrDefault( text, text);
        boolean collectionNameChanged = !collection.equals(currentCollection);
        boolean documentChanged = !collection.equals(this.collection) || collectionNameChanged;
        this.collection = collection;
        if (collectionNameChanged) {
            // If several labels map to the same name, the map's iteration order decides which
            // label is shown; the raw name is shown when none matches.
            Optional<String> newCollectionLabel = collections.entrySet().stream()
                    .filter(e -> this.collection.equals(e.getValue()))
                    .map(Map.Entry::getKey)
                    .findFirst();
            collectionCombo.setText(newCollectionLabel.orElseGet(() -> this.collection));
            resetComboScroll();
        }
        if (documentChanged) {
            refresh();
        }
    }

    /**
     * The cursor move is queued through SwtUtils.asyncExec so that it runs after the setText call,
     * putting the caret at the start of a long name.
     */
    private void resetComboScroll() {
        SwtUtils.asyncExec(
                collectionCombo,
                () -> collectionCombo.setSelection( new Point(0,0)));
    }

    /**
     * Shows a label without consulting the collections map and sets the collection to "unknown";
     * no refresh is started.
     */
    public void setCollectionLabel(String collectionLabel) {
        this.collection = "unknown";
        this.collectionLabel = collectionLabel;
        collectionCombo.setText(collectionLabel);
        resetComboScroll();
    }

    /**
     * toFindString renders the resulting empty name as "unknown", while fireInsertQuery writes it
     * as an empty string.
     */
    public void clearCollection() {
        setCollection("");
    }

    /**
     * Unlike toFindString, this always uses getCollection, appends projection and sort whenever
     * their strings are non-empty, adds no skip or limit and does no formatting.
     */
    private void fireInsertQuery() {
        StringBuilder buf = new StringBuilder();
        buf.append("db.getCollection(\"");
        buf.append(collection);
        buf.append('"');
        buf.append(").find(");
        buf.append(queryModel.getFilter());
        if (!queryModel.getProjection().isEmpty()) {
            buf.append(", ").append(queryModel.getProjection());
        }
        buf.append(")");
        if (!queryModel.getSort().isEmpty()) {
            buf.append(".sort(");
            buf.append(queryModel.getSort());
            buf.append(")");
        }
        insertQuery.accept( buf.toString());
    }

    public void setDatabase(String databaseName) {
        this.database = databaseName;
    }

    /**
     * count incrementing on each refresh
     */
    volatile int refreshCount = 0;

    /**
     * clears the builder and starts a background load for the selected collection
     */
    final void refresh() {
        // Sends the query built from the model state before the editors below are reset.
        fireInsertQuery();
        refreshCount++;
        String acivCollectionText = collectionCombo.getText();
        // Resolves the combo label to a collection name and falls back to the raw text.
        String key = collections.getOrDefault( acivCollectionText, acivCollectionText);
        final Display display = getDisplay();
        queryModel.setFieldNames(new String[0]);
        queryModel.getFilterEditor().reset();
        queryModel.getProjectionEditor().reset();
        queryModel.getSortEditor().reset();
        // The display is read here, before the thread starts, and passed to the loader together
        // with the resolved key.
        new Thread( new FieldNameLoader( this, key, display)).start();
    }
    
    
    /**
     * Creates a check-style tool item whose selection is handled by ToggleQueryBuilderListener for
     * the given editor.
     */
    public static ToolItem createToolItem( ToolBar pToolBar, QueryEditorPane pEditor ) {
        ToolItem lToolitem = new ToolItem( pToolBar, SWT.CHECK);
        lToolitem.setImage(IconRegistry.getImage(IconKey.VisualQueryBuilder));
        KeyBindings.setToolTip( lToolitem, "Toggle visual query builder", MenuAction.MAIN_MENU_COLLECTION_TOGGLE_VQB);
        lToolitem.setText("Visual Query Builder");
        lToolitem.addSelectionListener(new ToggleQueryBuilderListener(pEditor));

        return lToolitem;
    }


    public static String getSubordinateStateKey() {
        return "intelliShellQueryBuilder";
    }


    /**
     * Save the state of this object into a CopyJob instance in order to restore its visual components later on.
     */
    public final CopyJob saveState()
    {
        CopyJob lReturn = new CopyJob();

        // Stores the widget states first and then the query model.
        saveWidgetStates(lReturn);
        lReturn.storeModel( queryModel );

        return lReturn;
    }

    @Override
    public CompositeBase getState() {
        return saveState();
    }
}
