/*
 * Declares three choices, ACTIVATE_EXISTING, SKIP and OPEN_NEW, with no data.
 */
package t3.utils.gui.panels;

enum ActivationChoice {
    ACTIVATE_EXISTING,
    SKIP,
    OPEN_NEW
}
