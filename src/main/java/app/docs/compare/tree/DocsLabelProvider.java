package app.docs.compare.tree;

import java.util.EnumSet;
import java.util.Set;

import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.DelegatingStyledCellLabelProvider;
import org.eclipse.jface.viewers.StyledString;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Display;

import t3.datacompare.model.ComparisonOptions;
import t3.datacompare.model.FilterMode;
import t3.utils.document.DiffType;
import t3.utils.document.DocumentAttribute;
import t3.utils.document.DocumentNode;
import t3.utils.gui.theming.Theme;

/**
 * A label provider that colors the nodes by their diff type and by the field filters.
 *
 */
public class DocsLabelProvider extends ColumnLabelProvider
        implements DelegatingStyledCellLabelProvider.IStyledLabelProvider {

    // Fields set to be included
    protected ComparisonOptions fieldFilter;
    // Fields included in specific fields mode
    protected ComparisonOptions specificFilter;
    // Fields not desired in the comparison result
    protected ComparisonOptions ignoreFilter;
    // Operation mode for the filter
    protected FilterMode filterMode;

    // Color of excluded fields
    protected Color excludedColor;
    // Color of matching fields
    protected Color matchColor;


    /**
     * Filters are copied by the setters, so later changes to the caller's objects do not reach
     * this provider.
     */
    public DocsLabelProvider(
            final ComparisonOptions fieldFilter,
            final FilterMode filterMode,
            final ComparisonOptions specificFilter,
            final ComparisonOptions ignoreFilter ) {
        setFieldFilter( fieldFilter );
        setSpecificFilter( specificFilter );
        setIgnoreFilter(ignoreFilter);
        this.filterMode = filterMode;

        Display display = Display.getDefault();
        excludedColor = display.getSystemColor( SWT.COLOR_DARK_GRAY );
        // Theme color with blue as the fallback.
        matchColor = Theme.getColor("dcs-match-field-text", display.getSystemColor( SWT.COLOR_BLUE ) );
    }


    @Override
    public Color getBackground( final Object element ) {
        Color c = null;

        if (element instanceof DocumentNode) {
            DocumentNode node = (DocumentNode) element;

            // Nodes matched by the ignore filter, or with no diff type, get the excluded
            // background. A null ignore filter matches no node.
            if ((ignoreFilter == null || !ignoreFilter.matchesNode( node)) && node.getDiffType() != null) {
                c = ((DocumentNode) element).getDiffType().getSyncColour();
            } else {
                c = Theme.getColor( "tertiary-background",
                        Theme.getColor( "dcs-field-excluded-background",
                                Display.getCurrent().getSystemColor( SWT.COLOR_GRAY )));
            }
        }

        // A null sync colour falls back to the default background.
        if (c == null) {
            return ( super.getBackground( element ) );
        }

        return c;
    }


    @Override
    public Color getForeground( final Object element ) {
        if ( !( element instanceof DocumentNode ) ) {
            return ( super.getForeground( element ) );
        }

        Color foreground = Theme.getColor( "text", Display.getCurrent().getSystemColor( SWT.COLOR_BLACK ) );
        // Attributes always keep the plain text color, whatever the filters say.
        if (element instanceof DocumentAttribute)
            return foreground;

        String path = ((DocumentNode) element).getPath();

        // A field filter match wins in every mode and shows the match color.
        if ( fieldFilter.matchesPath( path )) {
            foreground = matchColor; // always be included here

        } else if ( filterMode == FilterMode.ALL_FIELDS) {
            // all fields are included

        } else if ( filterMode == FilterMode.SPECIFIC_FIELDS) {
        // In specific fields mode a path stays in the plain color if either filter matches it, and
        // is grayed otherwise.
        if (specificFilter.matchesPath(path))
            foreground = foreground;
        else if (fieldFilter.matchesPath(path))
            foreground = foreground;
            else
                foreground = excludedColor;

        } else if ( filterMode == FilterMode.IGNORE_FIELDS) {
            // only the ignore list excludes fields here
            if (ignoreFilter.matchesPath(path))
                foreground = excludedColor;
        }

        return ( foreground );
    }


    @Override
    public StyledString getStyledText( Object element ) {
        return new StyledString( getLabelText( element ) );
    }

    private String getLabelText( Object element ) {
        if ( !( element instanceof DocumentNode ) ) {
            return super.getText( element );
        }

        // Nodes that only stand in for the other side get no label
        final Set<DiffType> noDisplay = EnumSet.of(
                DiffType.SOURCE_ONLY_TARGET_SIDE,
                DiffType.TARGET_ONLY_SOURCE_SIDE );

        // Placeholder rows for a node that exists only on the other side show an empty label.
        if ( noDisplay.contains( ( (DocumentNode) element ).getDiffType() ) ) {
            return "";
        }

        return super.getText( element );
    }

    /**
     * Sets the field filter to apply to the comparison.
     * Fields matching this filter are shown in the match color.
     * @param fieldFilter A ComparisonOptions object
     *
     */
    public void setFieldFilter( final ComparisonOptions fieldFilter ) {
        // Unlike the other two setters this has no null check, so it passes null to the copy
        // constructor.
        this.fieldFilter = new ComparisonOptions( fieldFilter );
    }

    /**
     * Sets the field filter mode to specific, all or ignore
     * @param filterMode a FilterMode enum
     */
    public void setFilterMode( FilterMode filterMode ){
        this.filterMode = filterMode;
    }

    /**
     * Sets the specific row filter to apply to the comparison
     * Used in specific fields mode
     * @param specificFilter A ComparisonOptions object
     */
    public void setSpecificFilter(ComparisonOptions specificFilter) {
        // Null is stored as null, not copied; getBackground and getForeground use these filters
        // without checking.
        if (specificFilter == null) {
            this.specificFilter = null;
            return;
        }
        this.specificFilter = new ComparisonOptions( specificFilter );
    }

    /**
     * Sets the ignore row filter to apply to the comparison
     * Used when some fields should be excluded from the comparison results
     * @param ignoreFilter A ComparisonOptions object
     */
    public void setIgnoreFilter(ComparisonOptions ignoreFilter) {
        if (ignoreFilter == null) {
            this.ignoreFilter = null;
            return;
        }
        this.ignoreFilter = new ComparisonOptions( ignoreFilter );
    }


}
