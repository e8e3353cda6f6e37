/*
 * Declares a sealed result type that only its three permitted implementations may implement.
 */
package app.lens;

sealed interface QueryResult permits
	EmptyQueryResult,
	DefaultResult,
	UnsavableQuery
{ }
