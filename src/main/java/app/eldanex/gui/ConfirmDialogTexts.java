package app.eldanex.gui;

/**
 * The wording of a confirmation before an action on selected tree items: the dialog title, the
 * verb, and the item noun in singular and plural. One item is named ("Drop user 'app'?"), several
 * are counted ("Drop 3 users?").
 */
record ConfirmDialogTexts(String dialogTitle, String verb, String singular, String plural) {

	String formatMessage(int count, String firstName) {
		// Only a count of exactly one names the item. Zero is counted, as in "Drop 0 users?", and
		// firstName is then ignored.
		if (count == 1) {
			return verb + " " + singular + " '" + firstName + "'?";
		}
		return verb + " " + count + " " + plural + "?";
	}
}
