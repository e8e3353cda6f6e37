// Stand-in for the install4j API (com.install4j.api), which no public registry serves: only the
// members this program calls.
package com.install4j.api.context;

/** Thrown when the user cancels an install4j action. */
public class UserCanceledException extends Exception {

	public UserCanceledException(String message) {
		super(message);
	}
}
