/*
 * Four lookup states: not started, pending, done and failed.
 */
package app.query.lookup;

enum LookupState {
	NOT_STARTED,
	PENDING,
	DONE,
	FAILED
}
