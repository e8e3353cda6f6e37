/*
 * Row of seven day items labelled MON to SUN in a seven-column grid, each tagged with a
 * "PatternKey" data value from "1" (Monday) to "7" (Sunday). Every item is built by
 * ToolItemFactory with the same Runnable as its press action, and getItems exposes them in
 * Monday-to-Sunday order.
 */
package t3.tasks.ui;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.ToolItem;

import app.utils.PlatformUtils;
import t3.utils.gui.theming.Theme;
import t3.utils.gui.theming.ThemeSettings;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.GridLayoutBuilder;

public class WeekdayBar extends Composite {

    private List items = new ArrayList<>();


    public WeekdayBar(Composite parent, int style, Runnable runnable) {

        super(parent, style);
        this.setLayoutData(GridDataBuilder.swtDefaults().align(SWT.LEFT, SWT.FILL).indent(0, 0).build());
        this.setLayout(GridLayoutBuilder.swtDefaults().spacing(4, 4).numColumns(7).margins(7, 2).build());

        // The themed background is applied everywhere except on Linux with a dark theme, where the
        // default background is kept.
        if (PlatformUtils.isLinux() && ThemeSettings.INSTANCE.isDarkTheme()) {
            // do nothing
        } else {
            this.setBackground(Theme.getColor("tertiary-background", Display.getCurrent().getSystemColor(SWT.COLOR_WHITE)));
        }

        addDayItem(this, "MON", 1, runnable);
        addDayItem(this, "TUE", 2, runnable);
        addDayItem(this, "WED", 3, runnable);
        addDayItem(this, "THU", 4, runnable);
        addDayItem(this, "FRI", 5, runnable);
        addDayItem(this, "SAT", 6, runnable);
        addDayItem(this, "SUN", 7, runnable);
    }

    private ToolItem addDayItem(Composite parent, String label, int value, Runnable onPress) {

        ToolItem item = ToolItemFactory.createItem(parent, label, false, onPress);
        // The key is the day number as text, for example WED gives "3".
        item.setData("PatternKey", String.format("%d", value));
        items.add(item);

        return item;
    }

    /**
     * Returns the internal list itself, not a copy, so changes made by a caller change this bar's
     * list.
     */
    public List getItems() {
        return items;
    }
}
