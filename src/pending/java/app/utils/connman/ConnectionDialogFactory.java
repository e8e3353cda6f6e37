/*
 * Builds the connection dialog's content inside the given parent and stores it in the owner's
 * connectionDialog before returning it.
 */
package app.utils.connman;

import java.util.function.Function;

import org.eclipse.swt.widgets.Composite;

import t3.eldanex.gui.widgets.keys.KeyInfo;

class ConnectionDialogFactory implements Function<Composite, Composite> {

    final CopyContext owner;

    ConnectionDialogFactory(CopyContext owner) {
        this.owner = owner;
    }

    @Override
    public Composite apply(Composite parent) {
        owner.sshKey.ifPresentOrElse(
            sshKey -> {
                // Uses the key named by keyName when that name is non-empty and present in the key
                // store; otherwise it asks for the default based on defaultKey.
                KeyInfo key = owner.keyName != null && !owner.keyName.isEmpty() && sshKey.hasKey(owner.keyName)
                        ? (KeyInfo) sshKey.getKey(owner.keyName)
                        : sshKey.getDefault(owner.defaultKey);

                owner.connectionDialog = new ConnectionDialog(this, parent, sshKey, key, "connectionDialog");
            }, () -> {
                // Without an SSH key store, a placeholder composite takes the dialog's place.
                owner.connectionDialog = new ConnectionPlaceholder(this, parent);
            }
        );

        return owner.connectionDialog;
    }
}
