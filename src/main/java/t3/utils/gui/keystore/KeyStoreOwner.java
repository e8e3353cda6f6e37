/*
 * Edits the network settings: an offline check box, a proxy check box, and below them the proxy
 * host, port, user and password fields. prepareLayout loads all of them from NetworkSettings and
 * onShow writes them back; a proxy counts as chosen whenever a host is stored. The check boxes get
 * listeners that are handed this panel, and the package-visible onOptionSelected, updateEnabled
 * and handleSelection keep the proxy fields disabled while offline or with no proxy, and switch
 * the password's masking.
 */
package t3.utils.gui.keystore;

import org.apache.commons.math3.util.Pair;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;

import t3.utils.crypto.secret.SecureValue;
import t3.utils.gui.panels.SearchablePanel;
import t3.utils.settings.ai.NetworkSettings;
import t3.utils.swt.GridLayoutBuilder;
import t3.utils.swt.SwtUtils;

/**
 * Network preferences: working offline, and the proxy server the program reaches the internet
 * (licence, sign-in, updates, AI providers) through.
 */
public class KeyStoreOwner extends SearchablePanel {

    /**
     * The proxy check box, package-visible; onOptionSelected reads its selection and disables it
     * while offline.
     */
    Button toggleButton;

    private Button offlineButton;
    private Composite proxyComposite;
    private Text hostText;
    private Spinner portSpinner;
    private Text userText;
    private Text passwordText;
    private Button showPasswordButton;

    public KeyStoreOwner(Composite parent) {
        super(parent);
    }

    @Override
    protected void createControls(Composite parent) {
        Composite content = createScrolledArea(parent, GridLayoutBuilder.create().margins(20, 10).spacing(0, 10).build());

        offlineButton = new Button(content, SWT.CHECK);
        offlineButton.setText("Work offline (no connections to online services)");
        offlineButton.addSelectionListener(new DelegatingSelectionListener(this));
        addEntry(() -> new Pair(offlineButton.getText(), offlineButton));

        toggleButton = new Button(content, SWT.CHECK);
        toggleButton.setText("Connect through a proxy server");
        toggleButton.addSelectionListener(new KeyStoreToggleListener(this));
        addEntry(() -> new Pair("Proxy", toggleButton));

        proxyComposite = new Composite(content, SWT.NONE);
        // Label and field columns; the left margin of 20 indents the proxy fields under their
        // check box.
        proxyComposite.setLayout(GridLayoutBuilder.create().numColumns(2).margins(20, 0).spacing(10, 6).build());
        hostText = field(proxyComposite, "Host:");
        new Label(proxyComposite, SWT.NONE).setText("Port:");
        portSpinner = new Spinner(proxyComposite, SWT.BORDER);
        // Arguments: default 8080, range 1 to 65535, no decimal digits, step 1, page step 100.
        portSpinner.setValues(8080, 1, 65535, 0, 1, 100);
        userText = field(proxyComposite, "User (optional):");
        new Label(proxyComposite, SWT.NONE).setText("Password (optional):");
        passwordText = new Text(proxyComposite, SWT.BORDER | SWT.PASSWORD);
        passwordText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        // An empty label fills the left column, so the Show password box sits under the password
        // field.
        SwtUtils.createLabel(proxyComposite);
        showPasswordButton = new Button(proxyComposite, SWT.CHECK);
        showPasswordButton.setText("Show password");
        showPasswordButton.addSelectionListener(new ButtonEventForwarder(this, showPasswordButton));

        prepareLayout();
        updateScrollContent();
    }

    private Text field(Composite parent, String label) {
        new Label(parent, SWT.NONE).setText(label);
        Text text = new Text(parent, SWT.BORDER);
        text.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        return text;
    }

    /**
     * Enables the proxy fields while a proxy is chosen and the program is online.
     */
    void updateEnabled(boolean proxy) {
        // Offline wins over the proxy choice: proxy true with offline checked still gives false,
        // so every field stays disabled.
        SwtUtils.setEnabledRecursively(proxyComposite, proxy && !offlineButton.getSelection());
    }

    void onOptionSelected() {
        // Going offline disables the proxy check box but keeps its checked state, which takes
        // effect again when going back online.
        toggleButton.setEnabled(!offlineButton.getSelection());
        updateEnabled(toggleButton.getSelection());
    }

    void handleSelection(Button button) {
        if (button == showPasswordButton) {
            // The echo char '\0' turns masking off so the password is readable; '*' masks it
            // again.
            passwordText.setEchoChar(button.getSelection() ? '\0' : '*');
        }
    }

    @Override
    protected void prepareLayout() {
        NetworkSettings settings = NetworkSettings.getInstance();
        String host = settings.getProxyHost();
        offlineButton.setSelection(settings.isOffline());
        // A stored host, even an empty one, marks the proxy as chosen; only null means no proxy.
        toggleButton.setSelection(host != null);
        hostText.setText(host == null ? "" : host);
        Integer port = settings.getProxyPort();
        // Without a stored port the spinner falls back to 8080, the same as its default.
        portSpinner.setSelection(port == null ? 8080 : port);
        String user = settings.getProxyUser();
        userText.setText(user == null ? "" : user);
        passwordText.setText(settings.getProxyPassword().getPlainText());
        // Runs last, so the enabled states follow the values just loaded.
        onOptionSelected();
    }

    @Override
    public void reset() {
        prepareLayout();
    }

    @Override
    public void onShow() {
        NetworkSettings settings = NetworkSettings.getInstance();
        settings.setOffline(offlineButton.getSelection());
        // The offline flag is saved in either case. With the proxy unchecked, all four proxy
        // values are cleared, so on the next load the host is null and the box stays unchecked.
        if (toggleButton.getSelection()) {
            settings.setProxy(hostText.getText(), portSpinner.getSelection(), userText.getText(),
                    new SecureValue(passwordText.getText().toCharArray()));
        } else {
            settings.setProxy(null, null, null, null);
        }
    }
}
