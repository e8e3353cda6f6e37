package t3.utils.verify;

import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;

/**
 * Lets only digits be typed or pasted into a text field.
 */
public class NumericVerifyListener implements VerifyListener {

	@Override
	public void verifyText(VerifyEvent e) {
		// One non-digit rejects the whole insertion. Empty text, as in a deletion, always passes.
		// Character.isDigit also accepts non-ASCII digits.
		for (char c : e.text.toCharArray()) {
			if (!Character.isDigit(c)) {
				e.doit = false;
				return;
			}
		}
	}
}
