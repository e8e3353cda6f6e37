package t3.utils.gui.panels;

import java.util.LinkedHashSet;
import java.util.List;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;

import t3.utils.gui.keystore.KeyStoreOwner;
import t3.utils.gui.preferences.model.ConfiguredPreferenceDialog;
import t3.utils.gui.preferences.model.PathNode;
import t3.utils.gui.preferences.model.SettingsTree;

/**
 * The preferences that may be changed while the licence dialog is open: the network settings,
 * which the activation may need to reach the licence server.
 */
public class DefaultPreferenceDialog extends ConfigDialog {

    public DefaultPreferenceDialog(Shell parentShell) {
        // Opens on the network page.
        super(parentShell, ConfiguredPreferenceDialog.NETWORK);
    }

    @Override
    protected SettingsTree createSettingsTree(Composite parent) {
        // A single root, so the first-root fallback lands on the same page.
        return new SettingsTree(new LinkedHashSet<>(List.of(new PathNode(ConfiguredPreferenceDialog.NETWORK, new KeyStoreOwner(parent)))));
    }

    @Override
    protected boolean showsProfile() {
        // Without the profile, the profile page is neither listed, checked nor saved.
        return false;
    }
}
