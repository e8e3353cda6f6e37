package app.docs.compare.tree;

import org.eclipse.swt.widgets.Composite;
import org.pmw.tinylog.Logger;

import t3.docs.model.ComparisonOptions;
import t3.docs.model.FilterMode;
import app.utils.DocsOptions;
import t3.utils.conversion.ConversionException;
import app.utils.docsview.CommandHandler;
import app.utils.docsview.DocsQueryType;
import app.utils.docsview.DocsView;
import app.utils.docsview.DragHost;
import t3.utils.document.DocumentNode;
import t3.utils.mongo.json.parse.ProjectionParser;

/**
 * Document view that passes its field filters to its filter target, label provider
 * and table model, and keeps the current projection.
 */
public class DocsComparisonView extends DocsView {

    /**
     * Targets that receive every filter change; any still null are skipped and only the stored
     * copy changes.
     */
    protected FilterTarget handler = null;
    protected DocsLabelProvider labelProvider = null;
    protected TargetTableModel tableModel = null;

    protected ComparisonOptions fieldFilter = null;
    protected ComparisonOptions specificFilter = null;
    protected ComparisonOptions ignoreFilter = null;
    protected FilterMode filterMode = FilterMode.ALL_FIELDS;

    protected String projection = "{}";
    protected boolean idProjection = false;


    public DocsComparisonView(
            final Composite parent, final DocsQueryType queryType, final CommandHandler commandHandler, DocsOptions options) {
        super( parent, queryType, commandHandler, options );
    }


    @Override
    protected DragHost createPanel(final Composite parent, boolean showToolbar, boolean showFilterToolbar, boolean showSearch ) {
        comparisonTable = new ComparisonTable(this, parent, queryType, commandHandler, options, showToolbar, showFilterToolbar, showSearch);
        return comparisonTable;
    }

    public void setFieldFilter(final ComparisonOptions fieldFilter) {
        // The view stores a copy but passes the caller's object on; the label provider and targets
        // make their own copies.
        this.fieldFilter = new ComparisonOptions( fieldFilter );
        if (handler != null)
            handler.setFieldFilter(fieldFilter);
        if (labelProvider != null)
            labelProvider.setFieldFilter(fieldFilter);
        if (tableModel != null)
            tableModel.setFieldFilter(fieldFilter);
    }

    public void setSpecificFilter(final ComparisonOptions specificFilter){
        // A null argument goes straight to the copy constructor here, although the label
        // provider's setter accepts null.
        this.specificFilter = new ComparisonOptions( specificFilter );
        if (handler != null)
            handler.setSpecificFilter(specificFilter);
        if (labelProvider != null)
            labelProvider.setSpecificFilter(specificFilter);
        if (tableModel != null)
            tableModel.setSpecificFilter(specificFilter);
    }

    public void setIgnoreFilter(final ComparisonOptions ignoreFilter){
        this.ignoreFilter = new ComparisonOptions( ignoreFilter );
        if (handler != null)
            handler.setIgnoreFilter(ignoreFilter);
        if (labelProvider != null)
            labelProvider.setIgnoreFilter(ignoreFilter);
        if (tableModel != null)
            tableModel.setIgnoreFilter(ignoreFilter);
    }

    public void setFilterMode(final FilterMode mode) {
        this.filterMode = mode;
        if (handler != null)
            handler.setFilterMode(mode);
        if (labelProvider != null)
            labelProvider.setFilterMode(mode);
        if (tableModel != null)
            tableModel.setFilterMode(mode);
    }

    /**
     * The projection text is stored even when it cannot be parsed, in which case idProjection
     * stays false.
     */
    public void setProjection( final String projection ) {
        this.projection = projection;

        idProjection = false;
        final ProjectionParser projectionParser = new ProjectionParser();
        try {
            final DocumentNode projectionFilter = projectionParser.parse(projection, false);
            // Only an explicit _id of 0 or 0.0 counts as excluding the id; 1, true or a missing
            // _id leave it false.
            final DocumentNode id = projectionFilter.getChild( "_id" );
            if (id != null) {
                final Object value = id.getValue();
                // A null _id value throws here, which the ConversionException handler does not
                // catch.
                idProjection = value.equals( 0 ) || value.equals( 0.0 );
            }
        } catch (final ConversionException e) {
            Logger.warn(e, "Failed to set projection from text: " + projection);
        }
    }

    public boolean isIdProjection() {
        return idProjection;
    }


}
