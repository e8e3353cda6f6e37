/*
 * Chooses the tree icon for connection nodes, showing the user-auth icon when a connection carries
 * credentials, and otherwise falls back to SelectionCopyHelper's image. Shared nodes are judged by
 * whether their auth string parses to a non-default mechanism. Async connection nodes are judged
 * by their descriptor, but only once its future has completed. Other connection nodes count as
 * authenticated when SecretStore holds a non-empty password for their id.
 */
package app.utils.connman;

import java.util.concurrent.CompletableFuture;
import java.util.function.Function;

import org.eclipse.swt.graphics.Image;

import app.queries.tree.ConnectionNode;
import app.queries.tree.SharedConnectionNode;
import t3.utils.crypto.secret.SecureValue;
import t3.utils.gui.icons.IconKey;
import t3.utils.gui.icons.IconRegistry;

/**
 * A custom label provider for showing the connection tree. This one adds an
 * icon when authentication is enabled to indicate to the user.
 */
class AuthIconProvider extends SelectionCopyHelper {

    final TreeOwner owner;

    AuthIconProvider(TreeOwner owner, Function copyFormatter) {
        super(owner, copyFormatter);

        this.owner = owner;
    }

    @Override
    public Image getImage(Object element) {
        if (element instanceof SharedConnectionNode) {
            SharedConnectionNode node = (SharedConnectionNode) element;

            if (!AuthMechanism.fromAuthString(node.getSettings().getAuthString()).isDefault())
                return IconRegistry.getImage(IconKey.UserAuth);
        } else if (element instanceof ConnectionNode) {
            ConnectionNode node = (ConnectionNode) element;

            if (node.isAsync()) {
                CompletableFuture<ConnectionDescriptor> future = node.getFutureDescriptor();

                // The isDone check keeps join from blocking the UI thread; while the descriptor is
                // still loading, the node gets the inherited image.
                if (future.isDone()) {
                    ConnectionDescriptor descriptor = future.join();

                    if (descriptor.isUserAuth())
                        return IconRegistry.getImage(IconKey.UserAuth);
                }
            } else {
                SecureValue password = SecretStore.INSTANCE.getPassword(node.getConnectionId());
                
                // A stored but empty secret does not count as authentication.
                if (password != null && password.hasValue())
                    return IconRegistry.getImage(IconKey.UserAuth);
            }
        }
            
        return super.getImage(element);
    }

}
