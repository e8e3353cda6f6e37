/*
 * Builds a three-column tree viewer over one document and keeps its filter state. Each filter
 * setter stores a copy, passes the value to the label provider and, when present, to the filter
 * target and table model, then refreshes the tree. The label provider supplies every column's
 * background, so all three columns share the diff colours. setDocument feeds NodeContent a
 * one-element list, and setProjection parses the projection text only to learn whether it excludes
 * _id.
 */
package app.docs.compare.tree;

import java.util.List;

import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.TreeViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Tree;
import org.pmw.tinylog.Logger;

import app.utils.DocsOptions;
import app.utils.docsview.CommandHandler;
import app.utils.docsview.DocsQueryType;
import app.utils.hex.MongoConverter;
import t3.datacompare.model.ComparisonOptions;
import t3.datacompare.model.FilterMode;
import t3.utils.conversion.ConversionException;
import t3.utils.document.DiffType;
import t3.utils.document.DocumentAttribute;
import t3.utils.document.DocumentNode;
import t3.utils.mongo.json.parse.ProjectionParser;

/**
 * One side of a document comparison: a tree of the document with the key, value and type of each
 * field, coloured by how the field differs from the other side. The field filters go to its label
 * provider and, when set, to a filter target and a table model; the current projection is kept.
 */
public class DocsComparisonView extends Composite {

    /**
     * Optional collaborators: the setters skip any that is null, and setting one later does not
     * push the current filters to it.
     */
    protected FilterTarget handler = null;
    protected DocsLabelProvider labelProvider = null;
    protected TargetTableModel tableModel = null;

    /**
     * Start as empty options so the label provider built in the constructor has filters before any
     * setter runs.
     */
    protected ComparisonOptions fieldFilter = new ComparisonOptions();
    protected ComparisonOptions specificFilter = new ComparisonOptions();
    protected ComparisonOptions ignoreFilter = new ComparisonOptions();
    protected FilterMode filterMode = FilterMode.ALL_FIELDS;

    /**
     * Default projection text; idProjection stays false until setProjection parses a projection
     * that excludes _id.
     */
    protected String projection = "{}";
    protected boolean idProjection = false;

    protected final DocsQueryType queryType;
    protected final CommandHandler commandHandler;
    protected final DocsOptions options;
    private final TreeViewer treeViewer;
    private DocumentAttribute document;

    public DocsComparisonView(
            final Composite parent, final DocsQueryType queryType, final CommandHandler commandHandler, DocsOptions options) {
        super( parent, SWT.NONE );
        this.queryType = queryType;
        this.commandHandler = commandHandler;
        // A null options falls back to a MongoConverter, which the Value column and the document
        // row's id label use to turn nodes into text.
        this.options = options == null ? new MongoConverter() : options;
        setLayout(new FillLayout());
        final Tree tree = new Tree(this, SWT.SINGLE | SWT.FULL_SELECTION | SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);
        tree.setHeaderVisible(true);
        tree.setLinesVisible(true);
        treeViewer = new TreeViewer(tree);
        treeViewer.setContentProvider(new NodeContent());
        // The Key column reuses the filter-aware label provider and overrides only the text: the
        // document row shows its id in parentheses, and field rows show their name.
        labelProvider = new DocsLabelProvider(fieldFilter, filterMode, specificFilter, ignoreFilter) {
            @Override
            public String getText(Object element) {
                return element instanceof DocumentAttribute d ? "(" + idText(d) + ")"
                        : element instanceof DocumentNode n ? n.getName() : super.getText(element);
            }
        };
        // Columns are added in call order, giving Key, Value, Type from left to right.
        column("Key", 200, labelProvider);
        column("Value", 260, new ColumnLabelProvider() {
            @Override
            public String getText(Object element) {
                // The document row and rows whose diff type is SOURCE_ONLY_TARGET_SIDE or
                // TARGET_ONLY_SOURCE_SIDE get an empty value; the label provider also blanks the
                // key for those two diff types.
                if (!(element instanceof DocumentNode n) || element instanceof DocumentAttribute
                        || placeholder(n)) {
                    return "";
                }
                return DocsComparisonView.this.options.convert(n);
            }

            @Override
            public org.eclipse.swt.graphics.Color getBackground(Object element) {
                // Value and Type take their background from the Key column's label provider, so a
                // row has one colour across all columns.
                return labelProvider.getBackground(element);
            }
        });
        column("Type", 100, new ColumnLabelProvider() {
            @Override
            public String getText(Object element) {
                // String.valueOf turns a null type into the text "null" rather than throwing.
                return element instanceof DocumentNode n && !placeholder(n) ? String.valueOf(n.getType()) : "";
            }

            @Override
            public org.eclipse.swt.graphics.Color getBackground(Object element) {
                return labelProvider.getBackground(element);
            }
        });
    }

    private String idText(DocumentAttribute d) {
        final DocumentNode id = d.getNode();
        // Without an id node the document row reads "(document)"; otherwise it shows the converted
        // id, for example "(42)" if the converter renders the id as 42.
        return id == null ? "document" : options.convert(id);
    }

    private static boolean placeholder(DocumentNode n) {
        return n.getDiffType() == DiffType.SOURCE_ONLY_TARGET_SIDE || n.getDiffType() == DiffType.TARGET_ONLY_SOURCE_SIDE;
    }

    private void column(String title, int width, ColumnLabelProvider labels) {
        final TreeViewerColumn column = new TreeViewerColumn(treeViewer, SWT.LEFT);
        column.getColumn().setText(title);
        column.getColumn().setWidth(width);
        column.setLabelProvider(labels);
    }

    /** Shows the document (null empties the tree). */
    public void setDocument(DocumentAttribute document) {
        this.document = document;
        // NodeContent only lists the elements of a List input, so the document is wrapped in a
        // one-element list, and null becomes an empty list, which clears the tree.
        treeViewer.setInput(document == null ? List.of() : List.of(document));
        if (document != null) {
            // Level 2 opens the document row so its top-level fields are visible; deeper objects
            // and arrays stay collapsed.
            treeViewer.expandToLevel(2);
        }
    }

    public DocumentAttribute getDocument() {
        return document;
    }

    public TreeViewer getTreeView() {
        return treeViewer;
    }

    public Tree getTree() {
        return treeViewer.getTree();
    }

    public void setFieldFilter(final ComparisonOptions fieldFilter) {
        // Each filter setter keeps its own copy, hands the value on to whichever collaborators are
        // set, and refreshes so colours and labels are redrawn with the new filter.
        this.fieldFilter = new ComparisonOptions( fieldFilter );
        if (handler != null)
            handler.setFieldFilter(fieldFilter);
        if (labelProvider != null)
            labelProvider.setFieldFilter(fieldFilter);
        if (tableModel != null)
            tableModel.setFieldFilter(fieldFilter);
        treeViewer.refresh();
    }

    public void setSpecificFilter(final ComparisonOptions specificFilter){
        this.specificFilter = new ComparisonOptions( specificFilter );
        if (handler != null)
            handler.setSpecificFilter(specificFilter);
        if (labelProvider != null)
            labelProvider.setSpecificFilter(this.specificFilter);
        if (tableModel != null)
            tableModel.setSpecificFilter(specificFilter);
        treeViewer.refresh();
    }

    public void setIgnoreFilter(final ComparisonOptions ignoreFilter){
        this.ignoreFilter = new ComparisonOptions( ignoreFilter );
        if (handler != null)
            handler.setIgnoreFilter(ignoreFilter);
        if (labelProvider != null)
            labelProvider.setIgnoreFilter(this.ignoreFilter);
        if (tableModel != null)
            tableModel.setIgnoreFilter(ignoreFilter);
        treeViewer.refresh();
    }

    public void setFilterMode(final FilterMode mode) {
        // The mode is stored as given; FilterMode is an enum, so there is nothing to copy.
        this.filterMode = mode;
        if (handler != null)
            handler.setFilterMode(mode);
        if (labelProvider != null)
            labelProvider.setFilterMode(mode);
        if (tableModel != null)
            tableModel.setFilterMode(mode);
        treeViewer.refresh();
    }

    public void setFilterTarget(FilterTarget handler) {
        this.handler = handler;
    }

    public void setTableModel(TargetTableModel tableModel) {
        this.tableModel = tableModel;
    }

    public void setProjection( final String projection ) {
        // The text is kept even when it fails to parse, so getProjection returns exactly what was
        // set.
        this.projection = projection;

        // Reset first so a parse failure, or a projection without _id, leaves the flag false.
        idProjection = false;
        final ProjectionParser projectionParser = new ProjectionParser();
        try {
            final DocumentNode projectionFilter = projectionParser.parse(projection, false);
            final DocumentNode id = projectionFilter.getChild( "_id" );
            if (id != null) {
                final Object value = id.getValue();
                // Only an _id value equal to 0 or 0.0 counts as excluding _id: a projection with
                // _id 0 sets the flag, while 1, a string or a null value leaves it false.
                idProjection = value != null && (value.equals( 0 ) || value.equals( 0.0 ));
            }
        } catch (final ConversionException e) {
            // A parse failure is only logged; the method returns normally with idProjection false.
            Logger.warn(e, "Failed to set projection from text: " + projection);
        }
    }

    public String getProjection() {
        return projection;
    }

    public boolean isIdProjection() {
        return idProjection;
    }

    /** Tree rows: the document, then the children of objects and arrays. */
    private static final class NodeContent implements ITreeContentProvider {
        @Override
        public Object[] getElements(Object input) {
            // Any input that is not a List yields no rows.
            return input instanceof List<?> list ? list.toArray() : new Object[0];
        }

        @Override
        public Object[] getChildren(Object parent) {
            return parent instanceof DocumentNode n ? n.getChildren().toArray() : new Object[0];
        }

        @Override
        public Object getParent(Object element) {
            return element instanceof DocumentNode n ? n.getParent() : null;
        }

        @Override
        public boolean hasChildren(Object element) {
            // Leaf fields and empty objects or arrays get no expand arrow.
            return element instanceof DocumentNode n && !n.getChildren().isEmpty();
        }
    }
}
