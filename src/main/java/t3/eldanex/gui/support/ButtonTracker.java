/*
 * Holds a custom button's press and hover state and reduces it to one of three looks. A mouse
 * press runs press, then any number of updatePointerInside calls, then release; a key press runs
 * pressKey, then consumeKeyRelease; cancelPress clears both kinds of press.
 */
package t3.eldanex.gui.support;

final class ButtonTracker {

    private boolean hovered;
    private boolean pressed;
    private boolean pointerInside;
    private boolean activatedByKey;

    void enterHover() {
        hovered = true;
    }

    void exitHover() {
        hovered = false;
    }

    void press() {
        pressed = true;
        pointerInside = true;
    }

    /**
     * True only while a press is active and the pointer has crossed the button's edge, so the
     * caller redraws only on a change.
     */
    boolean updatePointerInside(boolean inside) {
        if (!pressed || inside == pointerInside) {
            return false;
        }
        pointerInside = inside;
        return true;
    }

    /**
     * True only when a press was active and ends inside; a release with no press on this button
     * gives false.
     */
    boolean release(boolean insideAtRelease) {
        if (!pressed) {
            return false;
        }
        pressed = false;
        return insideAtRelease;
    }

    void pressKey() {
        activatedByKey = true;
    }

    /**
     * True once per key press, so a second key release without a new press fires nothing.
     */
    boolean consumeKeyRelease() {
        if (!activatedByKey) {
            return false;
        }
        activatedByKey = false;
        return true;
    }

    void cancelPress() {
        pressed = false;
        activatedByKey = false;
    }

    ButtonVisualState currentState() {
        if (activatedByKey || isPressed()) {
            return ButtonVisualState.PRESSED;
        }
        return hovered ? ButtonVisualState.HOVERED : ButtonVisualState.NORMAL;
    }

    // A mouse press only shows while the pointer stays inside the button
    private boolean isPressed() {
        return pressed && pointerInside;
    }
}
