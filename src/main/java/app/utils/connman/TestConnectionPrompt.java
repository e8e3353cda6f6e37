package app.utils.connman;

import java.util.Arrays;
import java.util.function.Consumer;

import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

import t3.eldanex.gui.ssh.config.keys.SshKey;
import t3.eldanex.gui.window.tabs.EditorTab;
import t3.utils.state.Restorable;

/**
 * Asks, during Test Connection of the Edit SSL/SSH dialog, for a secret the SSH sign-in needs that
 * the form does not hold (the SSH password, or the passphrase of the private key).
 */
class TestConnectionPrompt implements ConnectionMatcher {

	final SslSshSettingsDialog owner;
	private final Shell shell;

	TestConnectionPrompt(SslSshSettingsDialog owner, Shell shell) {
		this.owner = owner;
		this.shell = shell;
	}

	@Override
	public boolean accepts(SecretRequest value, CallbackSink sink) {
		// A null secret means the dialog was cancelled. Return false without calling the sink.
		char[] secret = ask("Test Connection", "Please enter the " + value.secretName() + " for " + value.connectionName() + ":");
		if (secret == null) {
			return false;
		}
		sink.accept(secret);
		// The secret is wiped once the sink returns, so a sink that keeps it must copy it.
		Arrays.fill(secret, '\0');
		return true;
	}

	@Override
	@SuppressWarnings("unchecked")
	public boolean acceptsWithConsumer(SshKey value, Restorable state, EditorTab tab, Consumer consumer) {
		char[] secret = ask("Test Connection", "Please enter the passphrase of the private key " + value.getPath() + ":");
		if (secret == null) {
			return false;
		}
		consumer.accept(secret);
		Arrays.fill(secret, '\0');
		return true;
	}

	/** A password dialog on the UI thread; null when cancelled. */
	private char[] ask(String title, String message) {
		// A one-slot array lets the lambda hand back its result.
		char[][] result = new char[1][];
		// With the shell disposed, the dialog opens on the default display with no parent.
		Display display = shell.isDisposed() ? Display.getDefault() : shell.getDisplay();
		// syncExec blocks the caller until the dialog closes.
		display.syncExec(() -> {
			InputDialog dialog = new InputDialog(shell.isDisposed() ? null : shell, title, message, "", null) {
				@Override
				protected int getInputTextStyle() {
					return SWT.SINGLE | SWT.BORDER | SWT.PASSWORD;
				}

				@Override
				protected void okPressed() {
					Text text = getText();
					// The chars are read before super.okPressed() closes the dialog and disposes
					// the text widget.
					result[0] = text.getTextChars();
					super.okPressed();
				}
			};
			if (dialog.open() != Window.OK) {
				// Cancel or closing the window both give null.
				result[0] = null;
			}
		});
		return result[0];
	}
}
