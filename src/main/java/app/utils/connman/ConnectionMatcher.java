/*
 * Declares two boolean tests for implementations: one on a SecretRequest with a CallbackSink, the
 * other on an SshKey with a Restorable, an EditorTab and a Consumer.
 */
package app.utils.connman;

import java.util.function.Consumer;

import t3.eldanex.gui.ssh.config.keys.SshKey;
import t3.eldanex.gui.window.tabs.EditorTab;
import t3.utils.state.Restorable;

public interface ConnectionMatcher {

	boolean accepts(SecretRequest value, CallbackSink deserializers);

	boolean acceptsWithConsumer(SshKey value, Restorable sshKeyIdMap,
								 EditorTab connections,
								 Consumer copyContext);
}
