/*
 * Enumerates three results display states: Empty, ExecutionPlaceholder and Results.
 */
package t3.eldanex.gui.query;

enum ResultsState {
    Empty, ExecutionPlaceholder, Results
}
