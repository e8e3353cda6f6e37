/*
 * Three content states for a tooltip popup, which shows its popup only in the MATCH state.
 */
package t3.utils.gui;

enum MatchState {

	EMPTY,

	NO_MATCH,

	MATCH
}
