/*
 * Edits one colour scheme, a DataTypeView: a check box that turns colouring on, and a table with
 * one row per enum type and its colour swatch. The page works on a private copy, edited, which
 * prepareLayout takes from the current supplier. The colour dialog, Restore Defaults and the check
 * box change only that copy and the widgets; onShow hands a fresh copy to the store consumer. Each
 * row keeps its enum in its item data, and changeColor and showColors read it back from there.
 */
package t3.utils.gui.keystore;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.apache.commons.math3.util.Pair;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.ColorDialog;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

import app.utils.docsview.BaseLabelProvider;
import t3.utils.document.FieldType;
import t3.utils.gui.ColorUtils;
import t3.utils.gui.panels.ConfigDialog;
import t3.utils.gui.panels.SearchablePanel;
import t3.utils.gui.preferences.dialog.pages.colors.CategoryLink;
import t3.utils.gui.preferences.dialog.pages.colors.EditorKind;
import t3.utils.gui.prefs.dialog.colors.model.DataTypeView;
import t3.utils.swt.GridLayoutBuilder;

/**
 * A colours page: whether the view colours its values, and the colour of each data type (or of
 * each part of the text, for the JSON view). A colour is changed by double-clicking its row.
 */
public class DataViewPanel extends SearchablePanel {

    private final String name;
    private final DataTypeView defaults;
    /**
     * A copy of the list passed in; its order sets the order of the table rows.
     */
    private final List<Enum<?>> types;
    private final Supplier<DataTypeView> current;
    private final Consumer<DataTypeView> store;
    private final boolean showTypeIcons;
    /**
     * Empty unless setCategoryLinks is called; createControls reads it when it runs, so links set
     * after that add no rows.
     */
    private List<CategoryLink> categoryLinks = List.of();

    /** The colours as edited on the page. */
    private DataTypeView edited;

    /**
     * toggledControl is the composite that holds the table and the buttons; showColors enables it
     * only while colouring is on.
     */
    Button toggleButton;
    Control toggledControl;
    private Table table;

    /**
     * types holds the enum constants to show, and name is inserted into the check box text.
     */
    public DataViewPanel(Composite parent, String name, DataTypeView defaults, List types, Supplier<DataTypeView> current,
            Consumer<DataTypeView> store, boolean showTypeIcons) {
        super(parent);
        this.name = name;
        this.defaults = defaults;
        this.types = new ArrayList<>(types);
        this.current = current;
        this.store = store;
        this.showTypeIcons = showTypeIcons;
    }

    /**
     * The other colours pages this one links to.
     */
    public void setCategoryLinks(List<CategoryLink> links) {
        this.categoryLinks = links;
    }

    /**
     * Shows this page in the preferences dialog it belongs to.
     */
    public void select() {
        // Does nothing unless the parent composite exists, is not disposed and its shell carries a
        // ConfigDialog as data; the pattern match binds that dialog.
        if (parentComposite != null && !parentComposite.isDisposed()
                && parentComposite.getShell().getData() instanceof ConfigDialog dialog) {
            dialog.showPanel(this);
        }
    }

    @Override
    protected void createControls(Composite parent) {
        Composite content = createScrolledArea(parent, GridLayoutBuilder.create().margins(20, 10).spacing(0, 10).build());

        toggleButton = new Button(content, SWT.CHECK);
        toggleButton.setText("Show values in colors in the " + name);
        addEntry(() -> new Pair(toggleButton.getText(), toggleButton));

        Composite colors = new Composite(content, SWT.NONE);
        colors.setLayout(GridLayoutBuilder.create().numColumns(2).margins(0, 0).spacing(10, 0).build());
        colors.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        toggledControl = colors;
        toggleButton.addSelectionListener(new EnableToggleListener(this));

        table = new Table(colors, SWT.BORDER | SWT.SINGLE | SWT.FULL_SELECTION);
        table.setHeaderVisible(true);
        table.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        TableColumn typeColumn = new TableColumn(table, SWT.NONE);
        // The header reads "Data type" only when every entry is a FieldType; an empty list also
        // gives "Data type", because allMatch on an empty stream is true.
        typeColumn.setText(types.stream().allMatch(FieldType.class::isInstance) ? "Data type" : "Text");
        typeColumn.setWidth(260);
        TableColumn colorColumn = new TableColumn(table, SWT.NONE);
        colorColumn.setText("Color");
        colorColumn.setWidth(80);
        for (Enum<?> type : types) {
            TableItem item = new TableItem(table, SWT.NONE);
            item.setData(type);
            item.setText(0, describe(type));
            if (showTypeIcons && type instanceof FieldType fieldType) {
                item.setImage(0, BaseLabelProvider.getImage(fieldType));
            }
            // Each row registers the table itself for search, under that row's description.
            addEntry(() -> new Pair(describe(type), table));
        }
        // SWT fires DefaultSelection on a double-click or on Enter in a row, so either one opens
        // the colour dialog.
        table.addListener(SWT.DefaultSelection, e -> changeColor());

        Composite buttons = new Composite(colors, SWT.NONE);
        buttons.setLayout(GridLayoutBuilder.create().margins(0, 0).spacing(0, 5).build());
        buttons.setLayoutData(new GridData(SWT.FILL, SWT.TOP, false, false));
        Button changeButton = new Button(buttons, SWT.PUSH);
        changeButton.setText("Change...");
        changeButton.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        changeButton.addListener(SWT.Selection, e -> changeColor());
        Button defaultsButton = new Button(buttons, SWT.PUSH);
        defaultsButton.setText("Restore Defaults");
        defaultsButton.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        // Keeps the check box state as it is and replaces only the colours with a copy of the
        // defaults, so edits never go into the defaults instance.
        defaultsButton.addListener(SWT.Selection, e -> {
            boolean enabled = toggleButton.getSelection();
            edited = defaults.copy();
            edited.setColorsEnabled(enabled);
            showColors();
        });

        for (CategoryLink categoryLink : categoryLinks) {
            Link link = new Link(content, SWT.NONE);
            link.setText("See also the colors of the <a>" + categoryLink.name() + "</a>");
            link.addListener(SWT.Selection, e -> categoryLink.action().run());
            addEntry(() -> new Pair(categoryLink.name(), link));
        }

        new Label(content, SWT.WRAP).setText("Double-click a row to change its color.");

        prepareLayout();
        updateScrollContent();
    }

    /**
     * Row label: the description of a FieldType or an EditorKind, and the constant's name for any
     * other enum.
     */
    private static String describe(Enum<?> type) {
        if (type instanceof FieldType fieldType) {
            return fieldType.getDescription();
        }
        if (type instanceof EditorKind kind) {
            return kind.getDescription();
        }
        return type.name();
    }

    /**
     * Returns without effect when no row is selected, for example when Change is pressed before
     * choosing a row. The dialog starts from the row's edited colour, and a null result (cancel)
     * leaves everything as it is. After a colour is chosen, the enabled flag is also taken from
     * the check box, so a toggle made since the last load is not undone when showColors rewrites
     * the check box.
     */
    private void changeColor() {
        if (table.getSelectionCount() == 0) {
            return;
        }
        TableItem item = table.getSelection()[0];
        Enum<?> type = (Enum<?>) item.getData();
        ColorDialog dialog = new ColorDialog(table.getShell());
        dialog.setText("Color of " + describe(type));
        dialog.setRGB(edited.getColor(type));
        RGB rgb = dialog.open();
        if (rgb != null) {
            edited.setColor(type, rgb);
            edited.setColorsEnabled(toggleButton.getSelection());
            showColors();
        }
    }

    /**
     * Pushes edited into the widgets: the check box, the enabled state of the colour area, and
     * each row's background in column 1, looked up by the type stored in that row.
     */
    private void showColors() {
        toggleButton.setSelection(edited.isColorsEnabled());
        toggledControl.setEnabled(edited.isColorsEnabled());
        for (TableItem item : table.getItems()) {
            item.setBackground(1, ColorUtils.getColor(edited.getColor((Enum<?>) item.getData())));
        }
    }

    /**
     * The colours shown, as they would be saved.
     */
    public DataTypeView getColors() {
        // Builds a copy so edited is left unchanged, and takes the enabled flag from the check
        // box, since a toggle may not have reached edited yet.
        DataTypeView colors = edited.copy();
        colors.setColorsEnabled(toggleButton.getSelection());
        return colors;
    }

    @Override
    protected void prepareLayout() {
        // Drops unsaved edits by taking a fresh copy of the current colours; reset depends on
        // this.
        edited = current.get().copy();
        showColors();
    }

    @Override
    public void reset() {
        prepareLayout();
    }

    @Override
    public void onShow() {
        store.accept(getColors());
    }
}
