package app.searchindex.ui;

import java.util.EnumMap;
import java.util.Map;
import java.util.function.Consumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.GridLayoutBuilder;
import t3.utils.swt.SwtUtils;

/**
 * Vertical rail that toggles between the Form and JSON editors.
 *
 * <p>The component owns only selection presentation and delegates the
 * actual mode change.</p>
 */
final class IndexModeSwitcher {

    /** Fixed rail width. */
    private static final int SIDEBAR_WIDTH = 140;
    /** Horizontal inset of the rail. */
    private static final int MARGIN = 10;
    /** Vertical gap between toggle buttons. */
    private static final int SPACING = 8;

    private final Composite container;
    private final Map<IndexEditorKind, TextButton> buttons = new EnumMap<>(IndexEditorKind.class);
    /**
     * The default no-op ignores clicks until the dialog installs its handler.
     */
    private Consumer<IndexEditorKind> onSelect = kind -> {};

    IndexModeSwitcher(Composite parent) {
        container = new Composite(parent, SWT.NONE);
        container.setLayout(GridLayoutBuilder.create()
                .margins(MARGIN, MARGIN + 6)
                .spacing(0, SPACING)
                .build());
        container.addPaintListener(IndexModeSwitcher::paintDivider);

        // One button is created per editor kind, in enum declaration order.
        for (IndexEditorKind kind : IndexEditorKind.values()) {
            TextButton button = new TextButton(
                    container, kind.getLabel(), () -> onSelect.accept(kind));
            button.setLayoutData(GridDataBuilder.create().grab(true, false).build());
            buttons.put(kind, button);
        }
        // FORM starts highlighted to match the dialog's initial mode.
        highlight(IndexEditorKind.FORM);
    }

    Control getControl() {
        return container;
    }

    /**
     * Layout data for the rail inside the dialog's two-column area.
     */
    static Object layoutData() {
        // The rail spans four grid rows and keeps a fixed 140-pixel width hint, which is not
        // DPI-scaled.
        return GridDataBuilder.create().span(1, 4).grab(false, true).hint(SIDEBAR_WIDTH, SWT.DEFAULT).build();
    }

    void setOnSelect(Consumer<IndexEditorKind> onSelect) {
        this.onSelect = onSelect;
    }

    /**
     * Marks the active mode without invoking the selection callback.
     */
    void highlight(IndexEditorKind active) {
        // This never calls onSelect, so the dialog can call it from switchMode without looping.
        buttons.forEach((kind, button) -> button.setPressed(kind == active));
    }

    private static void paintDivider(PaintEvent event) {
        Composite painted = (Composite) event.widget;
        Rectangle bounds = painted.getClientArea();
        // The divider sits one scaled pixel inside the right edge of the client area.
        int right = bounds.width - SwtUtils.scaleX(1);
        event.gc.setForeground(SearchIndexColors.mutedTextColor());
        event.gc.drawLine(right, 0, right, bounds.height);
    }
}
