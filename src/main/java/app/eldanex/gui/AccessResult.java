/*
 * Lists four access outcomes: one allowed value and three blocked variants.
 */
package app.eldanex.gui;

enum AccessResult
{
    ALLOWED, BLOCKED_ID_EXCLUDED, BLOCKED_READ_ONLY, BLOCKED_READ_LOCK;
}
