/*
 * An SSH settings panel that asks its owning dialog to refresh the SSL panel each time its enabled
 * state changes, after the base class has applied the change.
 */
package app.utils.connman;

import org.eclipse.swt.widgets.Composite;

import t3.utils.ssh.SshSettings;
import t3.eldanex.gui.ssh.config.keys.SshKey;
import t3.utils.ssh.SshPanelBase;

class ConnectionListenerPanel extends SshPanelBase {
  final SslSshSettingsDialog listener;

  ConnectionListenerPanel(SslSshSettingsDialog listener, Composite parent, SshKey sshKey, SshSettings rootEditorGui, String panelId) {
    super(parent, sshKey, rootEditorGui, panelId);
    this.listener = listener;
  }

  @Override
  protected void updateEnabled(boolean isEnabled) {
    super.updateEnabled(isEnabled);
    this.listener.refreshSslPanel();
  }
}
