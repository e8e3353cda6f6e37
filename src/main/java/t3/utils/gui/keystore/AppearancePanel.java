/*
 * Lets the user pick a light or dark theme in a read-only combo, and shows a restart notice while
 * that pick differs from the saved theme. createControls builds the widgets, then prepareLayout
 * selects the saved theme and refreshPage sets the notice's visibility. Each combo selection goes
 * to a PageRefreshListener that is handed this panel. onShow writes the combo's choice into the
 * settings under the key themeName.
 */
package t3.utils.gui.keystore;

import org.apache.commons.math3.util.Pair;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

import t3.utils.gui.panels.SearchablePanel;
import t3.utils.gui.theming.ThemeSettings;
import t3.utils.settings.AiSettingsChecker;
import t3.utils.swt.GridLayoutBuilder;

/**
 * Appearance preferences: the light or dark theme, which takes effect after a restart.
 */
public class AppearancePanel extends SearchablePanel {

    /**
     * THEMES and THEME_NAMES are parallel arrays: one combo index picks both the shown name and
     * the stored value, so they must keep the same order and length.
     */
    private static final String[] THEMES = { ThemeSettings.LIGHT, ThemeSettings.DARK };
    private static final String[] THEME_NAMES = { "Light", "Dark" };

    private Combo themeCombo;
    private Composite restartNotice;

    public AppearancePanel(Composite parent) {
        super(parent);
    }

    @Override
    protected void createControls(Composite parent) {
        Composite content = createScrolledArea(parent, GridLayoutBuilder.create().numColumns(3).margins(20, 10).spacing(10, 10).build());

        Label themeLabel = new Label(content, SWT.NONE);
        themeLabel.setText("Theme:");
        themeCombo = new Combo(content, SWT.READ_ONLY);
        themeCombo.setItems(THEME_NAMES);
        themeCombo.addSelectionListener(new PageRefreshListener(this));
        addEntry(() -> new Pair("Theme", themeLabel));

        restartNotice = new Composite(content, SWT.NONE);
        restartNotice.setLayout(GridLayoutBuilder.create().margins(0, 0).build());
        createRestartNotice(restartNotice);

        prepareLayout();
        updateScrollContent();
    }

    /**
     * Maps the stored theme name to a combo index: 1 only for DARK, compared case-insensitively,
     * and 0 for anything else, including an unset or unknown name.
     */
    private int savedTheme() {
        return ThemeSettings.DARK.equalsIgnoreCase(AiSettingsChecker.getInstance().getThemeName()) ? 1 : 0;
    }

    /**
     * Shows the restart notice while the chosen theme differs from the saved one.
     */
    void refreshPage() {
        // Example: with DARK saved (index 1) and Light picked (index 0), the notice is shown;
        // picking Dark again hides it.
        restartNotice.setVisible(themeCombo.getSelectionIndex() != savedTheme());
        refreshScroll();
    }

    @Override
    protected void prepareLayout() {
        themeCombo.select(savedTheme());
        refreshPage();
    }

    @Override
    public void reset() {
        prepareLayout();
    }

    @Override
    public void onShow() {
        // getSelectionIndex returns -1 when nothing is selected; Math.max turns that into 0, so
        // LIGHT is stored.
        AiSettingsChecker.getInstance().putValue("themeName", THEMES[Math.max(0, themeCombo.getSelectionIndex())]);
    }
}
