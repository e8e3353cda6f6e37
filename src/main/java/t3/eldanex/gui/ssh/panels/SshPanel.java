/*
 * Builds a preferences page that shows the path and format of a given SSH private key and lets the
 * user test reading it with an optional passphrase. createControls lays out two columns and
 * registers the key label and the check button with addEntry, so the panel's search can find them.
 * checkKey calls SshKey.readFingerprint on the UI thread and writes the outcome to resultLabel.
 * prepareLayout, which reset also uses, clears that result.
 */
package t3.eldanex.gui.ssh.panels;

import java.io.IOException;

import org.apache.commons.math3.util.Pair;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

import t3.eldanex.gui.ssh.config.keys.SshKey;
import t3.utils.gui.panels.SearchablePanel;
import t3.utils.swt.GridLayoutBuilder;

/**
 * SSH preferences: the default private key of the user, which SSH tunnels with private-key
 * authentication can name, and a check that the key can be read (with its passphrase).
 */
public class SshPanel extends SearchablePanel {

    private final SshKey key;

    private Text passphraseText;
    private Label resultLabel;

    public SshPanel(Composite parent, SshKey key) {
        super(parent);
        this.key = key;
    }

    @Override
    protected void createControls(Composite parent) {
        Composite content = createScrolledArea(parent, GridLayoutBuilder.create().numColumns(2).margins(20, 10).spacing(10, 10).build());

        Label keyLabel = new Label(content, SWT.NONE);
        keyLabel.setText("Default private key:");
        Label pathLabel = new Label(content, SWT.NONE);
        // getFormat reads the file itself and gives Unknown when it cannot.
        pathLabel.setText(key.getPath() + " (" + key.getFormat() + ")");
        addEntry(() -> new Pair("SSH default private key", keyLabel));

        Label passphraseLabel = new Label(content, SWT.NONE);
        passphraseLabel.setText("Passphrase (if the key has one):");
        passphraseText = new Text(content, SWT.BORDER | SWT.PASSWORD);
        passphraseText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

        Button checkButton = new Button(content, SWT.PUSH);
        checkButton.setText("Check Key");
        checkButton.addListener(SWT.Selection, e -> checkKey());
        addEntry(() -> new Pair("Check SSH key", checkButton));
        resultLabel = new Label(content, SWT.WRAP);
        resultLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

        // prepareLayout writes to resultLabel, so it runs only after every control exists.
        prepareLayout();
        updateScrollContent();
    }

    private void checkKey() {
        try {
            // An empty field gives an empty char array, which readFingerprint treats as no
            // passphrase.
            resultLabel.setText("The key can be read: " + key.readFingerprint(passphraseText.getTextChars()));
        } catch (IOException | RuntimeException e) {
            resultLabel.setText("The key cannot be read: " + e.getMessage());
        }
        refreshScroll();
    }

    @Override
    protected void prepareLayout() {
        resultLabel.setText("");
    }

    @Override
    public void reset() {
        prepareLayout();
    }
}
