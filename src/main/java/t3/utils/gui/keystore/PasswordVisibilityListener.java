package t3.utils.gui.keystore;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolItem;

/**
 * Toggles whether a password text shows its content, using a toolbar item. An echo character of
 * '\0' means the text is visible, so a click restores the page's masking character and the show
 * icon; otherwise it clears masking and shows the hide icon.
 */
class PasswordVisibilityListener extends SelectionAdapter {
    final Text text;
    final ToolItem item;
    final EncryptionPreferencePage panel;

    PasswordVisibilityListener(EncryptionPreferencePage page, Text passwordText, ToolItem toggleItem) {
        this.panel = page;
        this.text = passwordText;
        this.item = toggleItem;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        if (this.text.getEchoChar() == '\0') {
            this.text.setEchoChar(this.panel.echoChar);
            this.item.setImage(t3.utils.gui.icons.IconRegistry.getImage(t3.utils.gui.icons.IconKey.ShowPassword));
        } else {
            this.text.setEchoChar('\0');
            this.item.setImage(t3.utils.gui.icons.IconRegistry.getImage(t3.utils.gui.icons.IconKey.HidePassword));
        }

    }
}
