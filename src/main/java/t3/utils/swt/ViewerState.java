package t3.utils.swt;

import org.eclipse.jface.dialogs.IInputValidator;

/**
 * Checks the name of a stored (server-side JavaScript) function: it must be a JavaScript
 * identifier, since the shell calls the function by that name.
 */
public class ViewerState implements IInputValidator {

	/** Null for a valid name, else the reason it is not. */
	@Override
	public String isValid(String name) {
		if (name == null || name.isBlank()) {
			return "The function name must not be empty.";
		}
		// Works on code points, so a letter outside the basic plane counts as one character. Blank
		// input is rejected above, so codePointAt(0) always has a character.
		if (!Character.isJavaIdentifierStart(name.codePointAt(0)) || name.codePoints().anyMatch(c -> !Character.isJavaIdentifierPart(c))) {
			return "The function name must start with a letter, '_' or '$' and contain only letters, digits, '_' and '$'.";
		}
		return null;
	}
}
