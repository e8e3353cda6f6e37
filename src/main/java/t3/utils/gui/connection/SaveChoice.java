/*
 * Save and discard button choices, each carrying its label; the ampersand marks the SWT mnemonic
 * letter, so the save variants all share S.
 */
package t3.utils.gui.connection;

public enum SaveChoice {
    DISCARD_ALL("Discard &All"),
    SAVE("&Save"),
    SAVE_AS_QUERY("&Save as query"),
    SAVE_AS_SCRIPT("&Save as script"),
    SAVE_AS_FILE("&Save as file"),
    DISCARD("&Discard"),
    CANCEL("&Cancel");

    final String buttonText;

    SaveChoice(String btnText) {
        this.buttonText = btnText;
    }

    public String getButtonText() {
        return buttonText;
    }
}
