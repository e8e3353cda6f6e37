package t3.tasks.ui;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.ToolItem;

import app.utils.PlatformUtils;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.GridLayoutBuilder;
import t3.utils.gui.theming.Theme;
import t3.utils.gui.theming.ThemeSettings;

/**
 * The {@code PatternButtonBar} class is responsible for rendering a bar of buttons with incrementing numbers
 */
public class PatternButtonBar extends Composite {

    /**
     * The items held by this PatternButtonBar
     */
    private List<ToolItem> items = new ArrayList<>();

    /**
     * Creates the buttons upon construction
     * @param parent The parent of this composite
     * @param style The style for this composite
     * @param listener The listener invoked when a pattern item is pressed
     */
    public PatternButtonBar(Composite parent, int style, Runnable listener) {
        super(parent, style);

        // setup layout and basic styling
        setLayoutData(GridDataBuilder.create().align(SWT.LEFT, SWT.FILL).indent(0, 0).build());
        // Seven columns, so the 31 numbered items fill rows of seven and "Last" lands in the fifth
        // row after 29, 30 and 31.
        setLayout(GridLayoutBuilder.create().margins(4, 4).columns(7).spacing(7, 2).build());
        // On Linux with system colors enabled the bar keeps the platform background; otherwise it
        // takes the theme color, falling back to white.
        if(!PlatformUtils.isLinux() || !ThemeSettings.INSTANCE.useSystemColors()) {
            setBackground(Theme.getColor("tertiary-background", Display.getCurrent().getSystemColor(SWT.COLOR_WHITE)));
        }

        // Labels are padded to four characters so every item has the same width; the padding is
        // trimmed off again for the "PatternKey" data.
        addPatternItem(this, " 1  ", listener);
        addPatternItem(this, " 2  ", listener);
        addPatternItem(this, " 3  ", listener);
        addPatternItem(this, " 4  ", listener);
        addPatternItem(this, " 5  ", listener);
        addPatternItem(this, " 6  ", listener);
        addPatternItem(this, " 7  ", listener);
        addPatternItem(this, " 8  ", listener);
        addPatternItem(this, " 9  ", listener);
        addPatternItem(this, "10  ", listener);
        addPatternItem(this, "11  ", listener);
        addPatternItem(this, "12  ", listener);
        addPatternItem(this, "13  ", listener);
        addPatternItem(this, "14  ", listener);
        addPatternItem(this, "15  ", listener);
        addPatternItem(this, "16  ", listener);
        addPatternItem(this, "17  ", listener);
        addPatternItem(this, "18  ", listener);
        addPatternItem(this, "19  ", listener);
        addPatternItem(this, "20  ", listener);
        addPatternItem(this, "21  ", listener);
        addPatternItem(this, "22  ", listener);
        addPatternItem(this, "23  ", listener);
        addPatternItem(this, "24  ", listener);
        addPatternItem(this, "25  ", listener);
        addPatternItem(this, "26  ", listener);
        addPatternItem(this, "27  ", listener);
        addPatternItem(this, "28  ", listener);
        addPatternItem(this, "29  ", listener);
        addPatternItem(this, "30  ", listener);
        addPatternItem(this, "31  ", listener);
        // The layout data is set on the parent of the returned item, not on the item, spanning
        // four columns and aligned right.
        addPatternItem(this, "Last", listener).getParent()
                .setLayoutData(GridDataBuilder.create().span(4, 1).align(SWT.RIGHT, SWT.FILL).indent(0, 0).build());
    }

    /**
     * Adds a pattern item, creating the toolitem and its listener and data
     * @param comp The composite containing the item
     * @param txt The txt to show
     * @param listener The listener to use
     * @return the ToolItem that got added
     */
    private ToolItem addPatternItem(Composite comp, String txt, Runnable listener) {
        ToolItem bt = ToolItemFactory.create(comp, txt, false, listener);
        // The trimmed label, "1" to "31" or "Last", is stored under "PatternKey" so listeners can
        // tell which item was pressed.
        bt.setData("PatternKey",txt.trim());
        items.add(bt);
        return bt;
    }

    /**
     * @return The tool items
     */
    public List<ToolItem> getItems() {
        // Returns the live list, not a copy, so changes by callers affect this bar.
        return items;
    }
}
