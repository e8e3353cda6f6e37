/*
 * Builds a panel that asks which groups of settings to migrate, with one bordered row per feature
 * area and a master "import all" checkbox in the header. Rows are created in FeatureArea
 * declaration order. Only areas in the supported set get a live checkbox, recorded in
 * categoryButtons and categoryRows; the others are disabled when built. setAllSelected and
 * onCategoryToggled keep the master and row checkboxes in step, and both end by running
 * changeListener so an owner can react. Callers read the result through getSelectedCategories or
 * the null-safe selectionOf.
 */
package t3.eldanex.gui.activation;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;

import t3.utils.gui.icons.IconRegistry;
import t3.utils.gui.theming.Theme;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.GridLayoutBuilder;
import t3.utils.swt.SwtUtils;

public class ImportOptionsPanel extends Composite {

    /**
     * Width and height in pixels of the corner arcs on the rounded row border drawn in addBorder.
     */
    private static final int CORNER_RADIUS_X = 8;
    private static final int CORNER_RADIUS_Y = 8;

    /**
     * UI panel that prompts the user to migrate Desktop settings to the Enterprise edition,
     * listing selectable categories each with a checkbox.
     *
     * @param parent    SWT parent composite
     * @param supported set of {@link FeatureArea}s that have importable data; the others are shown disabled.
     */
    public ImportOptionsPanel(Composite parent, Set supported) {
        super(parent, SWT.NONE);

        this.setLayout(GridLayoutBuilder.create().spacing(0, 6).build());
        this.setLayoutData(GridDataBuilder.create().grab(true, false).build());

        ((Label) SwtUtils.createText(this, false)).setText("Would you like to migrate your settings from Studio 3T Desktop to Studio 3T Enterprise Edition?");
        ((Label) SwtUtils.createText(this, false)).setText("Choose what to import from this computer.");

        // The fields declared below the constructor are initialized right after the super call, so
        // the map, list, color and listener exist before the header and rows are built.
        createHeader();

        // Looping over values() rather than over the supported set keeps every area visible, in
        // declaration order, whether or not it has data.
        for (FeatureArea feature : FeatureArea.values()) {
            boolean hasData = supported.contains(feature);
            addCategoryRow(feature, hasData);
        }
    }

    /* Highest level elements ------------------------------------------------------ */

    private void createHeader() {
        Composite header = new Composite(this, SWT.NONE);
        header.setLayout(GridLayoutBuilder.create().numColumns(2).margins(0, 8, 0, 0).build());
        header.setLayoutData(GridDataBuilder.create().grab(true, false).indent(0, 8).build());

        Label headerLabel = new Label(header, SWT.NONE);
        headerLabel.setText("Import settings");
        headerLabel.setFont(JFaceResources.getFontRegistry().getBold(JFaceResources.DEFAULT_FONT));
        headerLabel.setLayoutData(GridDataBuilder.create().grab(true, false).align(SWT.FILL, SWT.CENTER).build());

        importAllButton = createCheckbox(header);
        // Toggling the master checks or clears every live row checkbox and then fires the change
        // listener.
        importAllButton.addListener(SWT.Selection, e -> setAllSelected(importAllButton.getSelection()));
    }

    private void addCategoryRow(FeatureArea feature, boolean hasImportableData) {
        Composite row = new Composite(this, SWT.NONE);
        // 3 columns: icon, text, checkbox
        row.setLayout(GridLayoutBuilder.create().numColumns(3).marginSize(8, 4).spacing(8, 0).build());
        row.setLayoutData(GridDataBuilder.create().grab(true, false).build());

        addBorder(row);

        Label iconLabel = new Label(row, SWT.NONE);
        iconLabel.setImage(IconRegistry.getImage(feature.getIcon()));
        iconLabel.setLayoutData(GridDataBuilder.create().align(SWT.CENTER, SWT.CENTER).build());
        addDescription(row, feature.getDisplayName(), feature.getDescription());

        Button checkbox = createCheckbox(row);

        if (hasImportableData) {
            checkbox.addListener(SWT.Selection, e -> onCategoryToggled());

            categoryButtons.put(feature, checkbox);
            categoryRows.add(row);
        } else {
            // No data: disable the whole row
            setEnabledRecursively(row, false);
        }
    }

    /* Components ------------------------------------------------------------------ */

    private Button createCheckbox(Composite parent) {
        Button checkbox = new Button(parent, SWT.CHECK);
        // SWT.END pushes each checkbox, including the master, to the right edge of its grid cell.
        checkbox.setLayoutData(GridDataBuilder.create().align(SWT.END, SWT.CENTER).build());
        return checkbox;
    }

    private void addDescription(Composite row, String title, String description) {
        Composite descriptionComposite = new Composite(row, SWT.NONE);
        descriptionComposite.setLayout(GridLayoutBuilder.create().spacing(0, 0).build());
        descriptionComposite.setLayoutData(GridDataBuilder.create().grab(true, false).build());

        Label titleLabel = new Label(descriptionComposite, SWT.NONE);
        titleLabel.setText(title);
        titleLabel.setFont(JFaceResources.getFontRegistry().getBold(JFaceResources.DEFAULT_FONT));

        Label descriptionLabel = (Label) SwtUtils.createText(descriptionComposite, false);
        descriptionLabel.setText(description);
        descriptionLabel.setForeground(Theme.getColor("secondary-text", SwtUtils.getDisplay().getSystemColor(SWT.COLOR_DARK_GRAY)));
    }

    private void addBorder(Composite row) {
        row.addPaintListener(e -> {
            Point size = row.getSize();
            e.gc.setForeground(borderColor);
            // Subtracting one from each dimension keeps the right and bottom edges of the outline
            // inside the row. Example: a 300×60 row gets an outline starting at (0,0) that spans
            // 299×59.
            e.gc.drawRoundRectangle(0, 0, size.x - 1, size.y - 1, CORNER_RADIUS_X, CORNER_RADIUS_Y);
        });
    }

    /* Logic ----------------------------------------------------------------------- */

    // Internal state
    private final Map<FeatureArea, Button> categoryButtons = new EnumMap<>(FeatureArea.class);
    private final List<Composite> categoryRows = new ArrayList<>();
    /**
     * Fetched once per panel and read by every row's paint listener.
     */
    private final Color borderColor = Theme.getColor("smooth-border", SwtUtils.getDisplay().getSystemColor(SWT.COLOR_GRAY));
    private Button importAllButton;

    private void setAllSelected(boolean selected) {
        // Skip disposed buttons
        categoryButtons.values().stream().filter(button -> !SwtUtils.isNullOrDisposed(button)).forEach(b -> b.setSelection(selected));
        // Clearing the master both unchecks and disables all live rows, so those rows can be
        // checked again only after the master is turned back on.
        setRowsEnabled(selected);
        changeListener.run();
    }

    private void onCategoryToggled() {
        // Example: with two live rows checked, unchecking one leaves any true and nothing else
        // changes. Unchecking the second makes any false, so the master clears and both rows
        // become disabled. Checking a row while none were selected turns the master on.
        boolean any = !getSelectedCategories().isEmpty();
        if (!SwtUtils.isNullOrDisposed(importAllButton)) {
            importAllButton.setSelection(any);
        }
        setRowsEnabled(any);
        changeListener.run();
    }

    /**
     * Enables or disables all category rows that have importable data.
     */
    private void setRowsEnabled(boolean enabled) {
        // Touches only rows with importable data, so rows disabled in addCategoryRow stay
        // disabled.
        categoryRows.forEach(row -> setEnabledRecursively((Composite) row, enabled));
    }

    private static void setEnabledRecursively(Control comp, boolean enabled) {
        // Stops at null or disposed controls, so a call during teardown does nothing.
        if (SwtUtils.isNullOrDisposed(comp)) return;
        comp.setEnabled(enabled);
        if (comp instanceof Composite) {
            // Children are disabled one by one so labels and checkboxes also take on the disabled
            // look, instead of only losing input.
            for (Control child : ((Composite) comp).getChildren()) {
                setEnabledRecursively(child, enabled);
            }
        }
    }

    /* Accessors ------------------------------------------------------------------- */

    public static Set<FeatureArea> selectionOf(ImportOptionsPanel p) {
        // Returns an empty set when the panel is null or disposed, so callers may query before the
        // panel exists or after it is gone.
        return SwtUtils.isNullOrDisposed(p) ? EnumSet.noneOf(FeatureArea.class) : p.getSelectedCategories();
    }

    // Runnable fired whenever the user toggles any checkbox or the "import all" master switch
    private Runnable changeListener = () -> {
    };

    /**
     * Sets a listener fired after the user changes the selection.<br>
     * <code>null</code> resets the listener to nothing.
     */
    public void setChangeListener(Runnable listener) {
        // Replacing null with a no-op lets setAllSelected and onCategoryToggled call run without a
        // null check.
        this.changeListener = listener == null ? () -> {
        } : listener;
    }

    /**
     * Returns the categories whose checkboxes are selected.
     */
    public Set<FeatureArea> getSelectedCategories() {
        // Each call builds a new set from the current checkbox states, so callers may modify it.
        // Disposed buttons count as unselected.
        EnumSet<FeatureArea> selected = EnumSet.noneOf(FeatureArea.class);
        categoryButtons.forEach((feature, btn) -> {
            if (!SwtUtils.isNullOrDisposed(btn) && btn.getSelection())
                selected.add(feature);
        });
        return selected;
    }
}
