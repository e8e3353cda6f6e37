/*
 * Enum with a single constant, giving one shared value that can be compared by identity.
 */
package app.eldanex.gui;

enum NoneMarker {
   INSTANCE
}
