/*
 * On each combo selection, parses the combo's text with Protocol.fromProtocol and stores the
 * result as the owner's protocol.
 */
package app.utils.connman;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

import app.utils.connman.mongodb.Protocol;

class ProtocolComboListener extends SelectionAdapter {

    final TableSelectionListener owner;

    ProtocolComboListener(TableSelectionListener owner) {
        this.owner = owner;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        owner.protocol = Protocol.fromProtocol(owner.protocolCombo.getText());
    }
}
