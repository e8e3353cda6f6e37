/*
 * The three looks a custom button is painted with, chosen from its press and hover state.
 */
package t3.eldanex.gui.support;

enum ButtonVisualState {
    NORMAL,
    HOVERED,
    PRESSED
}
