/*
 * Lets the user choose, in a read-only combo, which legacy UUID byte order the result views use to
 * read binary subtype 3 values. The combo items are the descriptions of
 * AiSettingsChecker.LEGACY_UUID_TYPES in list order, so a combo index is also an index into that
 * list. prepareLayout selects the stored type, and onShow stores the type at the selected index.
 * The link under the combo is handled by a LaunchLinkListener that is handed this panel.
 */
package t3.utils.gui.keystore;

import java.util.List;

import org.apache.commons.math3.util.Pair;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;

import t3.utils.document.FieldType;
import t3.utils.gui.panels.SearchablePanel;
import t3.utils.settings.AiSettingsChecker;
import t3.utils.swt.GridLayoutBuilder;

/**
 * Legacy UUID preferences: older drivers stored UUIDs as binary subtype 3, each in its own byte
 * order; the page chooses which of them the result views show such values as.
 */
public class LegacyUuidPanel extends SearchablePanel {

    /**
     * Documentation address, placed in the href of the link's anchor.
     */
    static final String UUID_DOCS = "https://www.mongodb.com/docs/manual/reference/method/UUID/";

    /**
     * The single source of both the combo items and the stored values; its order maps combo
     * indexes to types.
     */
    private static final List<FieldType> TYPES = AiSettingsChecker.LEGACY_UUID_TYPES;

    private Combo typeCombo;

    public LegacyUuidPanel(Composite parent) {
        super(parent);
    }

    @Override
    protected void createControls(Composite parent) {
        Composite content = createScrolledArea(parent, GridLayoutBuilder.create().numColumns(2).margins(20, 10).spacing(10, 10).build());

        Label description = new Label(content, SWT.WRAP);
        description.setText("Older MongoDB drivers stored UUIDs as binary subtype 3 (legacy UUID), each driver in its own byte order. "
                + "Choose the encoding your applications used, so that legacy UUIDs are shown as the UUIDs they stand for.");
        GridData descriptionData = new GridData(SWT.FILL, SWT.TOP, true, false, 2, 1);
        // widthHint holds the wrapping label at 400 pixels, so it wraps instead of widening the
        // page to fit its whole text on one line.
        descriptionData.widthHint = 400;
        description.setLayoutData(descriptionData);

        Label typeLabel = new Label(content, SWT.NONE);
        typeLabel.setText("Legacy UUID encoding:");
        typeCombo = new Combo(content, SWT.READ_ONLY);
        typeCombo.setItems(TYPES.stream().map(FieldType::getDescription).toArray(String[]::new));
        addEntry(() -> new Pair("Legacy UUID encoding", typeLabel));

        Link link = new Link(content, SWT.NONE);
        link.setText("<a href=\"" + UUID_DOCS + "\">Learn more about UUIDs in MongoDB</a>");
        link.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false, 2, 1));
        link.addSelectionListener(new LaunchLinkListener(this));

        prepareLayout();
        updateScrollContent();
    }

    @Override
    protected void prepareLayout() {
        // If the stored type is not in TYPES, indexOf gives -1, which Combo.select ignores; the
        // combo then keeps its previous selection, or has none on the first load.
        typeCombo.select(TYPES.indexOf(AiSettingsChecker.getInstance().getLegacyUuidType()));
    }

    @Override
    public void reset() {
        prepareLayout();
    }

    @Override
    public void onShow() {
        // With nothing selected, the index -1 becomes 0, so the first type in TYPES is stored.
        AiSettingsChecker.getInstance().setLegacyUuidType(TYPES.get(Math.max(0, typeCombo.getSelectionIndex())));
    }
}
