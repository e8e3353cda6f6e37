/*
 * Declares four outcomes, including OPEN_NEW_AFTER_ACTIVATION_FAILURE, with no data or behaviour.
 */
package t3.utils.gui.panels;

enum ActivationOutcome {
    ACTIVATED,
    SKIPPED,
    OPEN_NEW,
    OPEN_NEW_AFTER_ACTIVATION_FAILURE
}
