/*
 * Preference page for the AI helper: an on/off check, the service, and that service's API key,
 * address and model. prepareLayout loads the settings into edited and into the fields. When
 * another service is chosen, the combo listener moves the key and address typed for the previous
 * one into edited before showing the new one's. onShow writes the fields back into edited and
 * saves it through AiConfig. Keys and addresses are kept per service in edited, while only one set
 * of fields is on screen at a time.
 */
package t3.utils.gui.keystore;

import org.apache.commons.math3.util.Pair;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

import t3.common.ai.settings.AiSettings;
import t3.utils.connman.ai.AiProvider;
import t3.utils.crypto.secret.SecureValue;
import t3.utils.gui.panels.SearchablePanel;
import t3.utils.settings.ai.AiConfig;
import t3.utils.swt.GridLayoutBuilder;

/**
 * AI helper preferences: whether the helper is on, the AI service it asks, the service's API key
 * and address, and the model.
 */
public class AiHelperPanel extends SearchablePanel {

    /**
     * Combo entries are added in this order, so a combo index and a provider ordinal both index
     * this array.
     */
    private static final AiProvider[] PROVIDERS = AiProvider.values();

    private Button enabledButton;
    private Combo providerCombo;
    private Text apiKeyText;
    private Label addressLabel;
    private Text addressText;
    private Text modelText;

    /** The settings as edited on the page; one key and address per service. */
    private AiSettings edited;
    /**
     * The service whose key and address the fields show; keepShownFields writes them back under
     * it.
     */
    private AiProvider shown;

    public AiHelperPanel(Composite parent) {
        super(parent);
    }

    @Override
    protected void createControls(Composite parent) {
        Composite content = createScrolledArea(parent, GridLayoutBuilder.create().numColumns(2).margins(20, 10).spacing(10, 10).build());

        enabledButton = new Button(content, SWT.CHECK);
        enabledButton.setText("Enable the AI helper");
        enabledButton.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
        addEntry(() -> new Pair(enabledButton.getText(), enabledButton));

        Label providerLabel = new Label(content, SWT.NONE);
        providerLabel.setText("AI service:");
        providerCombo = new Combo(content, SWT.READ_ONLY);
        for (AiProvider provider : PROVIDERS) {
            providerCombo.add(provider.getProviderName());
        }
        // The fields still hold the old service's values, so they are kept under shown before
        // showProvider overwrites them with the new service's.
        providerCombo.addListener(SWT.Selection, e -> {
            keepShownFields();
            showProvider(PROVIDERS[providerCombo.getSelectionIndex()]);
        });
        // The entry text names the three services in addition to the label text.
        addEntry(() -> new Pair("AI service provider OpenAI Azure Claude", providerLabel));

        Label keyLabel = new Label(content, SWT.NONE);
        keyLabel.setText("API key:");
        apiKeyText = new Text(content, SWT.BORDER | SWT.PASSWORD);
        apiKeyText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        addEntry(() -> new Pair("API key", keyLabel));

        addressLabel = new Label(content, SWT.NONE);
        addressText = new Text(content, SWT.BORDER);
        addressText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        addEntry(() -> new Pair("Base URL endpoint", addressLabel));

        Label modelLabel = new Label(content, SWT.NONE);
        modelLabel.setText("Model (deployment on Azure):");
        modelText = new Text(content, SWT.BORDER);
        modelText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        addEntry(() -> new Pair("Model", modelLabel));

        prepareLayout();
        updateScrollContent();
    }

    private void showProvider(AiProvider provider) {
        shown = provider;
        providerCombo.select(provider.ordinal());
        // OpenAI and Claude take an optional base URL, Azure an endpoint; the address label
        // changes to match, and the field shows the value stored for that service.
        switch (provider) {
            case OPENAI -> {
                addressLabel.setText("Base URL (empty for the public service):");
                apiKeyText.setText(edited.getOpenAiSettings().getApiKey().getPlainText());
                addressText.setText(nonNull(edited.getOpenAiSettings().getBaseUrl()));
            }
            case CLAUDEAI -> {
                addressLabel.setText("Base URL (empty for the public service):");
                apiKeyText.setText(edited.getClaudeAiSettings().getApiKey().getPlainText());
                addressText.setText(nonNull(edited.getClaudeAiSettings().getBaseUrl()));
            }
            case AZURE -> {
                addressLabel.setText("Endpoint:");
                apiKeyText.setText(edited.getAzureAiSettings().getApiKey().getPlainText());
                addressText.setText(nonNull(edited.getAzureAiSettings().getEndpoint()));
            }
        }
        // Lays out again with changed set on all children, because the label text changes length
        // between services.
        addressLabel.getParent().layout(true, true);
    }

    private static String nonNull(String value) {
        return value == null ? "" : value;
    }

    private static String emptyToNull(String value) {
        // Blank input is stored as null, anything else trimmed: "  gpt  " gives "gpt".
        return value.isBlank() ? null : value.trim();
    }

    /**
     * Keeps the key and address typed for the service shown.
     */
    private void keepShownFields() {
        // A new SecureValue built from the typed characters replaces the stored key each time,
        // even when it is unchanged.
        SecureValue key = new SecureValue(apiKeyText.getText().toCharArray());
        String address = emptyToNull(addressText.getText());
        switch (shown) {
            case OPENAI -> {
                edited.getOpenAiSettings().setApiKey(key);
                edited.getOpenAiSettings().setBaseUrl(address);
            }
            case CLAUDEAI -> {
                edited.getClaudeAiSettings().setApiKey(key);
                edited.getClaudeAiSettings().setBaseUrl(address);
            }
            case AZURE -> {
                edited.getAzureAiSettings().setApiKey(key);
                edited.getAzureAiSettings().setEndpoint(address);
            }
        }
    }

    @Override
    protected void prepareLayout() {
        // Reloads the saved settings, so reset throws away what was typed; it runs at the end of
        // createControls, once the controls exist.
        edited = AiConfig.getInstance().edit();
        enabledButton.setSelection(edited.isAiHelperEnabled());
        modelText.setText(nonNull(edited.getAiHelperModel()));
        showProvider(edited.getProvider());
    }

    @Override
    public void reset() {
        prepareLayout();
    }

    @Override
    public void onShow() {
        // The fields of the service shown are taken over first, since the combo listener does so
        // only when the service changes.
        keepShownFields();
        edited.setAiHelperEnabled(enabledButton.getSelection());
        edited.setProvider(shown);
        // An empty model becomes null.
        edited.setAiHelperModel(emptyToNull(modelText.getText()));
        AiConfig.getInstance().save(edited);
    }
}
