/*
 * Adds a bordered banner to a parent, holding a warning icon and a wrapping label that says what
 * support reports contain. Colours come from theme keys, with fixed RGB values as fallbacks.
 * create keeps no reference, so each call builds a new set of widgets.
 */
package t3.eldanex.gui.support;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

import t3.utils.gui.icons.IconKey;
import t3.utils.gui.icons.IconRegistry;
import t3.utils.gui.theming.Theme;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.GridLayoutBuilder;
import t3.utils.swt.SwtUtils;

final class WarningBanner {

    private static final String WARNING_TEXT = "Logs may include connection strings and database names. Your files are sent as they are. Every report includes your account, license and version.";
    private static final String WARNING_BACKGROUND_KEY = "support-warning-background";
    private static final String WARNING_BORDER_KEY = "support-warning-border";
    private static final String WARNING_TEXT_KEY = "support-warning-text";

    private static final RGB WARNING_BACKGROUND_COLOR = new RGB(233, 228, 214);
    private static final RGB WARNING_BORDER_COLOR = new RGB(172, 129, 28);
    private static final RGB WARNING_TEXT_COLOR = new RGB(111, 84, 14);
    private static final int MARGIN = 10;
    private static final int SPACING = 8;
    /**
     * A small width hint stops the wrapping label from asking for its full one-line width, so it
     * wraps to the width the grid gives it instead of widening the parent.
     */
    private static final int TEXT_WIDTH_HINT = 100;

    /**
     * The private constructor leaves the static create as the only entry point.
     */
    private WarningBanner() {
    }

    static void create(Composite parent) {
        Color background = Theme.getColor(
            WARNING_BACKGROUND_KEY,
            WARNING_BACKGROUND_COLOR
        );
        Color border = Theme.getColor(WARNING_BORDER_KEY, WARNING_BORDER_COLOR);
        Composite banner = new Composite(parent, SWT.NONE);
        banner.setBackground(background);
        banner.setLayout(
            GridLayoutBuilder.createDefault().columns(2).margins(MARGIN, MARGIN).spacing(SPACING, 0).build()
        );
        banner.setLayoutData(
            GridDataBuilder.createDefault().grab(true, false).build()
        );
        // The border is drawn on every paint, in the themed border colour.
        banner.addPaintListener(event -> SwtUtils.drawBorder(
            event.gc,
            banner,
            border
        ));

        Label icon = new Label(banner, SWT.NONE);
        icon.setImage(IconRegistry.getImage(IconKey.Warning));
        // Labels do not take the composite's background by default, so each child is given the
        // banner colour directly.
        icon.setBackground(background);
        // Top alignment keeps the icon level with the first line of the wrapped text.
        icon.setLayoutData(
            GridDataBuilder.createDefault().align(SWT.BEGINNING, SWT.BEGINNING).build()
        );

        Label text = new Label(banner, SWT.WRAP);
        text.setText(WARNING_TEXT);
        text.setBackground(background);
        text.setForeground(Theme.getColor(WARNING_TEXT_KEY, WARNING_TEXT_COLOR));
        text.setLayoutData(
            GridDataBuilder.createDefault()
                .grab(true, false)
                .hint(TEXT_WIDTH_HINT, SWT.DEFAULT)
                .build()
        );
    }
}
