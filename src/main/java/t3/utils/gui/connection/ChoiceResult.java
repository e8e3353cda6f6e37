/*
 * Pairs the pressed button index with the checkbox state for
 * MessageDialogs.showChoiceWithCheckbox.
 */
package t3.utils.gui.connection;

public class ChoiceResult {

    public int buttonIndex;
    public int checkboxState;
}
