/*
 * Shows a team-sharing switch and a read-only table of invitations received to shared folders.
 * createControls builds the check box, a label and a two-column TableViewer whose columns each
 * read one string field from the invitation Document, and prepareLayout then sets the check box
 * from AiSettingsChecker and fills the table with InviteManager's current invitations. Only the
 * check box is saved: onShow writes it under KEY_TEAM_SHARING_ENABLED.
 */
package t3.utils.gui.keystore;

import org.apache.commons.math3.util.Pair;
import org.bson.Document;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

import t3.sharing.invites.InviteManager;
import t3.utils.gui.panels.SearchablePanel;
import t3.utils.settings.AiSettingsChecker;
import t3.utils.swt.GridLayoutBuilder;

/**
 * Team sharing preferences: whether the program takes part in team sharing, and the invitations to
 * shared folders received from the team.
 */
public class TeamSharingPanel extends SearchablePanel {

    static final String KEY_TEAM_SHARING_ENABLED = "teamSharingEnabled";

    private Button enabledButton;
    TableViewer tableViewer;

    public TeamSharingPanel(Composite parent) {
        super(parent);
    }

    @Override
    protected void createControls(Composite parent) {
        Composite content = createScrolledArea(parent, GridLayoutBuilder.create().margins(20, 10).spacing(0, 10).build());

        enabledButton = new Button(content, SWT.CHECK);
        enabledButton.setText("Enable Team Sharing (takes effect after a restart)");
        enabledButton.addSelectionListener(new HeaderRefreshListener(this));
        addEntry(() -> new Pair("Enable Team Sharing", enabledButton));

        Label invitesLabel = new Label(content, SWT.NONE);
        invitesLabel.setText("Invitations to shared folders:");
        addEntry(() -> new Pair("Invitations shared folders", invitesLabel));

        // FULL_SELECTION highlights the whole row, and the table takes the remaining space in both
        // directions.
        tableViewer = new TableViewer(content, SWT.BORDER | SWT.FULL_SELECTION);
        tableViewer.getTable().setHeaderVisible(true);
        tableViewer.getTable().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        // ArrayContentProvider turns the array or collection given to setInput into the rows, one
        // Document per row.
        tableViewer.setContentProvider(ArrayContentProvider.getInstance());
        column("Shared folder", "folder", 240);
        column("Invited by", "from", 200);

        prepareLayout();
        updateScrollContent();
    }

    /**
     * Adds a column showing the named string field of each row's Document; a missing field shows
     * as an empty cell instead of "null". Example: column("Invited by", "from", 200) shows
     * getString("from") in a column 200 pixels wide.
     */
    private void column(String title, String field, int width) {
        TableViewerColumn column = new TableViewerColumn(tableViewer, SWT.NONE);
        column.getColumn().setText(title);
        column.getColumn().setWidth(width);
        column.setLabelProvider(new ColumnLabelProvider() {
            @Override
            public String getText(Object element) {
                String value = ((Document) element).getString(field);
                return value == null ? "" : value;
            }
        });
    }

    @Override
    protected void prepareLayout() {
        enabledButton.setSelection(AiSettingsChecker.getInstance().isTeamSharingEnabled());
        // Reading the invitations again on each call means reset also brings in any received since
        // the table was filled.
        tableViewer.setInput(InviteManager.INSTANCE.getInvites());
    }

    @Override
    public void reset() {
        prepareLayout();
    }

    @Override
    public void onShow() {
        AiSettingsChecker.getInstance().putBoolean(KEY_TEAM_SHARING_ENABLED, enabledButton.getSelection());
    }
}
