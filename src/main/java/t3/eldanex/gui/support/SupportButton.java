/*
 * Custom-drawn rounded push button on a Canvas that paints its own background, centred text and
 * focus ring, and runs its action on a left click released inside it or on a Space or Enter key
 * release. Mouse, key and focus events update a ButtonTracker, whose state picks the shade, and
 * each change triggers a redraw. Accessibility listeners present it as a named push button with an
 * action.
 */
package t3.eldanex.gui.support;

import java.util.Objects;
import java.util.Set;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;

import t3.utils.gui.ColorUtils;
import t3.utils.gui.theming.Theme;
import t3.utils.swt.SwtUtils;

class SupportButton extends Canvas {

    private static final String PRIMARY_BACKGROUND_KEY = "support-primary-button-background";
    private static final String PRIMARY_TEXT_KEY = "support-primary-button-text";

    /**
     * Fallbacks used when the theme has no colour for the keys above.
     */
    private static final RGB PRIMARY_BACKGROUND_COLOR = new RGB(94, 137, 242);
    private static final RGB PRIMARY_TEXT_COLOR = new RGB(255, 255, 255);
    /**
     * Offsets added to each RGB channel to darken the button while hovered or pressed.
     */
    private static final int HOVER_SHADE = -14;
    private static final int PRESSED_SHADE = -28;
    private static final int HORIZONTAL_PADDING = 14;
    private static final int VERTICAL_PADDING = 5;
    private static final int CORNER_RADIUS = 10;
    private static final int FOCUS_INSET = 2;
    /**
     * Traversal kinds the canvas lets through; any other traversal is left as it comes.
     */
    private static final Set<Integer> TRAVERSE_DETAILS = Set.of(
        SWT.TRAVERSE_TAB_NEXT,
        SWT.TRAVERSE_TAB_PREVIOUS,
        SWT.TRAVERSE_ESCAPE
    );

    final String text;
    final Runnable action;
    private final ButtonTracker state;

    SupportButton(Composite parent, String text, Runnable action) {
        // Double buffering avoids flicker, since every paint fills the whole area.
        super(parent, SWT.DOUBLE_BUFFERED);
        this.state = new ButtonTracker();
        this.text = Objects.requireNonNull(text);
        this.action = Objects.requireNonNull(action);

        addPaintListener(event -> paint(event.gc));
        addListener(SWT.MouseEnter, event -> onHoverStart());
        addListener(SWT.MouseExit, event -> onHoverEnd());
        addListener(SWT.MouseDown, this::onMouseDown);
        addListener(SWT.MouseMove, this::onMouseMove);
        addListener(SWT.MouseUp, this::onMouseUp);
        addListener(SWT.KeyDown, this::onKeyDown);
        addListener(SWT.KeyUp, this::onKeyUp);
        addListener(SWT.Traverse, this::onTraverse);
        addListener(SWT.FocusIn, _ -> redraw()); // NOSONAR - ignored event
        addListener(SWT.FocusOut, _ -> onFocusLost()); // NOSONAR - ignored event
        registerAccessibility();
    }

    @Override
    public Point computeSize(int wHint, int hHint, boolean changed) {
        // A temporary GC measures the text with the canvas font, and finally disposes its native
        // handle even if textExtent throws.
        GC gc = new GC(this);
        Point extent;
        try {
            extent = gc.textExtent(text);
        } finally {
            gc.dispose();
        }
        // With 60x15 text and a scale of 1 the size is 60+28 = 88 by 15+10 = 25; a hint other than
        // SWT.DEFAULT overrides either value.
        int width = extent.x + 2 * SwtUtils.scaleHorizontal(HORIZONTAL_PADDING);
        int height = extent.y + 2 * SwtUtils.scaleVertical(VERTICAL_PADDING);
        return new Point(
            wHint == SWT.DEFAULT ? width : wHint,
            hHint == SWT.DEFAULT ? height : hHint
        );
    }

    private void paint(GC gc) {
        Rectangle bounds = getClientArea();
        int radius = SwtUtils.scaleHorizontal(CORNER_RADIUS);

        gc.setAntialias(SWT.ON);
        gc.setBackground(getParent().getBackground());
        // The parent colour goes under everything first, so the corners outside the rounded shape
        // match the surroundings.
        gc.fillRectangle(bounds);

        gc.setBackground(backgroundColor());
        gc.fillRoundRectangle(
            bounds.x,
            bounds.y,
            bounds.width,
            bounds.height,
            radius,
            radius
        );

        gc.setForeground(Theme.getColor(PRIMARY_TEXT_KEY, PRIMARY_TEXT_COLOR));
        Point textSize = gc.textExtent(text);
        // The true flag draws the text with a transparent background, so the shaded fill shows
        // behind it.
        gc.drawText(
            text,
            bounds.x + (bounds.width - textSize.x) / 2,
            bounds.y + (bounds.height - textSize.y) / 2,
            true
        );

        if (isFocusControl()) {
            int focusInset = SwtUtils.scaleHorizontal(FOCUS_INSET);
            // The focus ring uses the text colour still set as foreground; subtracting 1 keeps the
            // outline, which covers width+1 pixels, inside the inset.
            gc.drawRoundRectangle(
                bounds.x + focusInset,
                bounds.y + focusInset,
                bounds.width - 2 * focusInset - 1,
                bounds.height - 2 * focusInset - 1,
                radius,
                radius
            );
        }
    }

    private org.eclipse.swt.graphics.Color backgroundColor() {
        Color baseColor = Theme.getColor(PRIMARY_BACKGROUND_KEY, PRIMARY_BACKGROUND_COLOR);
        int shade;
        // Hovered, the default base (94,137,242) becomes (80,123,228); pressed, it becomes
        // (66,109,214).
        switch (state.currentState()) {
            case PRESSED:
                shade = PRESSED_SHADE;
                break;
            case HOVERED:
                shade = HOVER_SHADE;
                break;
            case NORMAL:
                shade = 0;
                break;
            default:
                // Reached only if ButtonVisualState gains a constant that has no case here.
                throw new IncompatibleClassChangeError();
        }
        return ColorUtils.getColor(
            baseColor.getRed() + shade,
            baseColor.getGreen() + shade,
            baseColor.getBlue() + shade
        );
    }

    private void onHoverStart() {
        state.enterHover();
        redraw();
    }

    private void onHoverEnd() {
        state.exitHover();
        redraw();
    }

    /**
     * Losing focus clears both kinds of press, so a later mouse or key release cannot run the
     * action.
     */
    private void onFocusLost() {
        state.cancelPress();
        redraw();
    }

    private void onMouseDown(Event event) {
        // Only the left button (1) presses; other buttons are ignored here and on release.
        if (event.button == 1) {
            state.press();
            // Taking focus lets keyboard activation and the focus ring follow a click.
            setFocus();
            redraw();
        }
    }

    private void onMouseMove(Event event) {
        // Redraws only when the pointer crosses the edge during a press, not on every move.
        if (state.updatePointerInside(getClientArea().contains(event.x, event.y))) {
            redraw();
        }
    }

    private void onMouseUp(Event event) {
        if (event.button != 1) {
            return;
        }
        boolean pressedInside =
            state.release(getClientArea().contains(event.x, event.y));
        // Redrawn before the action runs, so the pressed look clears first.
        redraw();
        if (pressedInside) {
            action.run();
        }
    }

    private void onKeyDown(Event event) {
        if (isActivationKey(event)) {
            state.pressKey();
            redraw();
        }
    }

    private void onKeyUp(Event event) {
        // The action fires only on release after a key-down on this button; repeated key-downs
        // just set the same flag.
        if (isActivationKey(event) && state.consumeKeyRelease()) {
            redraw();
            action.run();
        }
    }

    private static boolean isActivationKey(Event event) {
        // '\r' is the character SWT reports for the Enter key.
        return event.character == ' ' || event.character == '\r';
    }

    // Lets the standard traversal keys leave the canvas
    private void onTraverse(Event event) {
        if (TRAVERSE_DETAILS.contains(event.detail)) {
            event.doit = true;
        }
    }

    /**
     * Three listeners give the canvas an accessible name, the push-button role and an action.
     */
    private void registerAccessibility() {
        getAccessible().addAccessibleListener(new ButtonNameListener(this));
        getAccessible().addAccessibleControlListener(new ButtonRoleListener(this));
        getAccessible().addAccessibleActionListener(new SendButtonAccessibleAction(this));
    }
}
