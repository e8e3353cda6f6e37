/*
 * Builds the general options page of an index editor: checkbox rows for unique, sparse, hidden and
 * TTL, an expire-after seconds field and a PartialFilterPanel, all inside a vertically scrolling
 * composite. The page and its listener classes share the IndexOptions taken from the
 * IndexDefinition, and the package-visible fields let those listeners and the panel reach the
 * controls. populate pushes option values into the widgets, the TTL field writes its parsed value
 * back on each edit, and notifyChanged forwards changes to the definition unless the page is still
 * being built. validate checks the TTL seconds and then defers to the partial filter panel.
 */
package t3.eldanex.gui.index.options;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Widget;

import t3.eldanex.gui.index.messages.IndexMessages;
import t3.eldanex.gui.index.model.IndexOptions;
import app.utils.DocsOptions;
import app.utils.hex.MongoConverter;
import t3.utils.document.DocumentAttribute;
import t3.utils.document.MessageNode;
import t3.utils.export.ExportJsonMode;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.GridLayoutBuilder;
import t3.utils.swt.SwtUtils;
import t3.utils.swt.ToolBarFinder;
import t3.utils.gui.AppFont;
import t3.utils.gui.FontUtil;
import t3.utils.gui.connection.MessageDialogs;
import t3.utils.gui.icons.IconKey;
import t3.utils.gui.icons.IconRegistry;
import t3.utils.gui.theming.Theme;

public class IndexOptionsPage {
    private static final String NO_OPTIONS_MESSAGE = "No options are set for this index.";
    Button uniqueButton;
    Button sparseButton;
    Button hiddenButton;
    Button ttlButton;
    Text expireAfterText;
    private Composite parentComposite;
    private Composite uniqueRow;
    private Composite sparseRow;
    private Composite hiddenRow;
    private Composite ttlRow;
    PartialFilterPanel partialFilterPanel;
    private IndexDefinition indexDefinition;
    /**
     * Options object obtained from the definition in createContents; the expire-after listener
     * writes into it directly.
     */
    IndexOptions options;
    /**
     * Set only for the duration of createContents, so notifyChanged stays silent while the widgets
     * are first filled.
     */
    private boolean updating;

    /**
     * Builds the rows in the order unique, sparse, hidden, TTL and partial filter, and hands this
     * page to the partial filter panel so it can call back. The whole widget tree exists before
     * populate runs, because populate lays out every row and the parent.
     */
    public ScrolledComposite createContents(IndexDefinition indexDefinition, Composite parent) {
        this.updating = true;
        this.indexDefinition = indexDefinition;
        this.parentComposite = parent;
        this.options = indexDefinition.getOptions();
        ScrolledComposite scrolledComposite = new ScrolledComposite(parent, SWT.V_SCROLL);
        scrolledComposite.setLayoutData(GridDataBuilder.fill().grab(true, false).build());
        Composite container = new Composite(scrolledComposite, SWT.NONE);
        container.setLayout(GridLayoutBuilder.create().margins(0, 10).spacing(5, 5).build());
        container.setLayoutData(GridDataBuilder.fill().grab(true, true).build());
        Label label = new Label(container, SWT.NONE);
        label.setLayoutData(GridDataBuilder.fill().build());
        label.setText("Index options");
        label.setFont(FontUtil.getFont(AppFont.DIALOG_TITLE_MAIN_FONT, Display.getDefault()));
        // The info banner appears only for a read-only index with none of the five options set; an
        // editable index never shows it.
        if (indexDefinition.isReadOnly() && !this.options.isHidden() && !this.options.isSparse() && !this.options.isUnique() && null == this.options.getExpireAfterSeconds() && null == this.options.getPartialFilter()) {
            Composite msgPanel = new Composite(container, SWT.BORDER);
            msgPanel.setLayoutData(GridDataBuilder.fill().align(SWT.FILL, SWT.FILL).grab(true, false).build());
            msgPanel.setLayout(GridLayoutBuilder.create().columns(2).build());
            // The background comes from the theme's alternate-background color, with a fixed
            // fallback; the text label copies it so the banner reads as one block.
            msgPanel.setBackground(Theme.getColor("alternate-background", new RGB(214, 226, 248)));
            new Label(msgPanel, SWT.NONE).setImage(IconRegistry.getImage(IconKey.Info));
            Label noOptionsLabel = new Label(msgPanel, SWT.NONE);
            noOptionsLabel.setLayoutData(GridDataBuilder.fill().align(SWT.FILL, SWT.FILL).grab(true, false).build());
            noOptionsLabel.setBackground(msgPanel.getBackground());
            noOptionsLabel.setText(NO_OPTIONS_MESSAGE);
        }
        this.uniqueRow = new Composite(container, SWT.NONE);
        this.uniqueRow.setLayout(GridLayoutBuilder.create().build());
        this.uniqueRow.setLayoutData(GridDataBuilder.fill().grab(true, false).build());
        this.uniqueButton = new Button(this.uniqueRow, SWT.CHECK);
        this.uniqueButton.setText("Unique");
        this.uniqueButton.addSelectionListener(new UniqueListener(this));
        Label uniqueLabel = new Label(this.uniqueRow, SWT.WRAP);
        uniqueLabel.setLayoutData(GridDataBuilder.plain().grab(true, false).build());
        uniqueLabel.setText("Prevents the insertion of documents where the index key(s) match(es) an already existing value in the collection. Often combined with the sparse option.");
        uniqueLabel.setEnabled(!indexDefinition.isReadOnly());
        this.sparseRow = new Composite(container, SWT.NONE);
        this.sparseRow.setLayoutData(GridDataBuilder.fill().grab(true, false).build());
        this.sparseRow.setLayout(GridLayoutBuilder.create().build());
        this.sparseButton = new Button(this.sparseRow, SWT.CHECK);
        this.sparseButton.setText("Sparse");
        this.sparseButton.addSelectionListener(new SparseListener(this, parent));
        Label sparseLabel = new Label(this.sparseRow, SWT.WRAP);
        sparseLabel.setLayoutData(GridDataBuilder.plain().grab(true, false).build());
        sparseLabel.setText("Omit references to documents that don't include the indexed field. For fields that are only present in some documents. They may provide significant space savings.");
        sparseLabel.setEnabled(!indexDefinition.isReadOnly());
        this.hiddenRow = new Composite(container, SWT.NONE);
        this.hiddenRow.setLayoutData(GridDataBuilder.fill().grab(true, false).build());
        this.hiddenRow.setLayout(GridLayoutBuilder.create().build());
        this.hiddenButton = new Button(this.hiddenRow, SWT.CHECK);
        this.hiddenButton.setText("Hidden");
        // Hidden starts disabled when the definition reports it unsupported. setRowState can later
        // keep or remove the enabled state but never restore it.
        this.hiddenButton.setEnabled(indexDefinition.isHiddenSupported());
        this.hiddenButton.addSelectionListener(new HiddenListener(this));
        Label hiddenLabel = new Label(this.hiddenRow, SWT.WRAP);
        hiddenLabel.setLayoutData(GridDataBuilder.plain().grab(true, false).build());
        hiddenLabel.setText("This index becomes invisible to the query planner and can't be used to support a query. Available only in MongoDB 4.4 servers and newer.");
        hiddenLabel.setEnabled(!indexDefinition.isReadOnly());
        this.ttlRow = new Composite(container, SWT.NONE);
        this.ttlRow.setLayoutData(GridDataBuilder.fill().grab(true, false).build());
        this.ttlRow.setLayout(GridLayoutBuilder.create().columns(3).build());
        this.ttlButton = new Button(this.ttlRow, SWT.CHECK);
        this.ttlButton.addSelectionListener(new TtlListener(this));
        this.ttlButton.setText("TTL");
        this.ttlButton.setLayoutData(GridDataBuilder.fill().span(3, 1).build());
        Label ttlLabel = new Label(this.ttlRow, SWT.WRAP);
        ttlLabel.setLayoutData(GridDataBuilder.plain().span(3, 1).grab(true, false).build());
        ttlLabel.setText("A special type of index that MongoDB can use to automatically remove documents from a collection after a certain amount of time. The indexed field must be a date type.");
        ttlLabel.setEnabled(!indexDefinition.isReadOnly());
        Label expireText = new Label(this.ttlRow, SWT.NONE);
        expireText.setText("Expire after");
        expireText.setEnabled(!indexDefinition.isReadOnly());
        this.expireAfterText = (Text) ToolBarFinder.TEXT.create(this.ttlRow);
        this.expireAfterText.setLayoutData(GridDataBuilder.plain().hint(50, SWT.DEFAULT).build());
        // Each edit re-parses the seconds and stores the result, so empty or invalid text stores
        // null until it is corrected. The change is then announced through notifyChanged.
        this.expireAfterText.addModifyListener(e -> {
            this.options.setExpireAfterSeconds(getExpireAfter());
            notifyChanged();
        });
        // Starts disabled; populate enables it only when the index is editable and the TTL box is
        // checked.
        this.expireAfterText.setEnabled(false);
        Label expireTextSeconds = new Label(this.ttlRow, SWT.NONE);
        expireTextSeconds.setText("seconds");
        expireTextSeconds.setEnabled(!indexDefinition.isReadOnly());
        this.partialFilterPanel = new PartialFilterPanel(container, indexDefinition.isReadOnly(), this.options, this);
        scrolledComposite.setContent(container);
        scrolledComposite.setExpandVertical(true);
        scrolledComposite.setExpandHorizontal(true);
        // The minimum size is the container's preferred size at a width of 500, so the vertical
        // scrollbar appears once the viewport is shorter than that content height.
        scrolledComposite.setMinSize(container.computeSize(500, SWT.DEFAULT));
        populate(this.options);
        this.updating = false;
        return scrolledComposite;
    }

    /**
     * Pushes option values into the widgets and lays out the page. It does not raise updating, so
     * when called after createContents, the setText on expireAfterText reaches the modify listener
     * and notifyChanged fires.
     */
    public void populate(IndexOptions indexOptions) {
        setRowState(this.uniqueRow, this.uniqueButton, indexOptions.isUnique());
        setRowState(this.sparseRow, this.sparseButton, indexOptions.isSparse());
        setRowState(this.hiddenRow, this.hiddenButton, indexOptions.isHidden());
        setRowState(this.ttlRow, this.ttlButton, null != indexOptions.getExpireAfterSeconds());
        setRowState(this.partialFilterPanel.getRow(), this.partialFilterPanel.getEnableButton(), null != indexOptions.getPartialFilter());
        if (null != indexOptions.getExpireAfterSeconds() && !SwtUtils.isDisposed(this.ttlRow)) {
            // Text is written only when a TTL value exists; a null TTL leaves any text that was
            // already there.
            this.expireAfterText.setText(String.valueOf(indexOptions.getExpireAfterSeconds()));
        }
        this.expireAfterText.setEnabled(!this.indexDefinition.isReadOnly() && this.ttlButton.getSelection());
        if (null != indexOptions.getPartialFilter() && !SwtUtils.isDisposed(this.partialFilterPanel.getRow())) {
            MessageNode pfNode = indexOptions.getPartialFilter();
            if (pfNode != null) {
                setPartialFilterEnabled(true);
                DocumentAttribute attribute = new DocumentAttribute();
                attribute.setValue(pfNode.getValue());
                // The partial filter node's value is wrapped in a DocumentAttribute and rendered
                // as multi-line simple JSON for the filter text field.
                DocsOptions options = new MongoConverter();
                this.partialFilterPanel.getFilterText().setText(options.withFormat(ExportJsonMode.JSON_SIMPLE_MULTILINE).convert(attribute).text);
            }
        }
        this.partialFilterPanel.updateState();
        this.parentComposite.layout();
    }

    /**
     * Applies a checkbox value to one row. The enabled state can only go down: a button that is
     * already disabled stays disabled, and read-only mode disables it. Each call that gets past
     * the disposed check lays out both the row and the whole parent.
     */
    private void setRowState(Composite row, Button button, boolean value) {
        if (SwtUtils.isDisposed(row) || SwtUtils.isDisposed(button)) {
            return;
        }
        button.setEnabled(button.getEnabled() && !this.indexDefinition.isReadOnly());
        if (value) {
            button.setSelection(true);
        } else {
            button.setSelection(false);
        }
        row.layout(true, true);
        this.parentComposite.layout();
    }

    /**
     * Returns the seconds only when the TTL box is checked and the text parses as a long: "3600"
     * gives 3600, while "1h" or empty text gives null. Negative input such as "-5" parses to -5
     * and is left for validate to reject.
     */
    final Long getExpireAfter() {
        if (SwtUtils.isDisposed(this.ttlButton) || SwtUtils.isDisposed(this.expireAfterText)) {
            return null;
        }
        if (this.ttlButton.getSelection()) {
            try {
                return Long.valueOf(Long.parseLong(this.expireAfterText.getText()));
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }

    private void setPartialFilterEnabled(boolean e) {
        if (SwtUtils.isAnyDisposed(new Widget[]{this.partialFilterPanel.getEnableButton(), this.partialFilterPanel.getFilterText()})) {
            return;
        }
        this.partialFilterPanel.getEnableButton().setSelection(e);
        this.partialFilterPanel.getFilterText().setEnabled(e);
    }

    /**
     * Returns true when the TTL controls are disposed. With TTL checked, a missing, unparseable or
     * negative value shows an error dialog and returns false, while 0 is accepted. Only after that
     * is the partial filter panel asked to validate.
     */
    public boolean validate() {
        if (SwtUtils.isDisposed(this.ttlButton) || SwtUtils.isDisposed(this.expireAfterText)) {
            return true;
        }
        if (this.ttlButton.getSelection()) {
            Long expire = getExpireAfter();
            if (expire == null || expire.longValue() < 0) {
                MessageDialogs.showErrorDialog(this.expireAfterText.getShell(), "Invalid Expire After", IndexMessages.invalidExpireAfter());
                return false;
            }
        }
        return this.partialFilterPanel.validate();
    }

    public PartialFilterPanel getPartialFilterPanel() {
        return this.partialFilterPanel;
    }

    public Button getSparseButton() {
        return this.sparseButton;
    }

    public IndexDefinition getIndexDefinition() {
        return this.indexDefinition;
    }

    /**
     * Fires the definition's options-changed event unless createContents is still building the
     * page.
     */
    public void notifyChanged() {
        if (this.updating) {
            return;
        }
        this.indexDefinition.fireOptionsChanged();
    }
}
