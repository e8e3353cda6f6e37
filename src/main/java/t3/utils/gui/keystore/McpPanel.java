/*
 * Hosts an McpSettingsPanel in the preference page and saves its enablement and port to
 * AppSettings. getOptions checks the port before the base options, prepareLayout and reset reload
 * the inner panel, and onShow writes its values.
 */
package t3.utils.gui.keystore;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

import t3.utils.connman.server.McpSettingsPanel;
import t3.utils.gui.panels.SearchOptions;
import t3.utils.gui.panels.SearchablePanel;
import t3.utils.settings.AppSettings;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.GridLayoutBuilder;

/**
 * Preference page panel for MCP settings.
 * <p>
 * This panel allows users to configure MCP enablement and port.
 */
public class McpPanel extends SearchablePanel {

   private McpSettingsPanel mcpSettingsPanel;

   /**
    * Creates a new MCP settings panel.
    *
    * @param parent the parent composite
    */
   public McpPanel(Composite parent) {
      super(parent);
   }

   @Override
   protected void createControls(Composite parent) {
      rootComposite = new Composite(parent, SWT.NONE);
      rootComposite.setLayout(GridLayoutBuilder.create().margins(25, 0).spacing(-1, 10).build());
      rootComposite.setLayoutData(GridDataBuilder.fillDefaults().grab(true, false).build());

      // The inner panel gets this panel as well as the root composite.
      mcpSettingsPanel = new McpSettingsPanel(rootComposite, this);
   }

   @Override
   public SearchOptions getOptions() {
      // An invalid port returns options with an error message and an action that moves focus to
      // the port field; otherwise the base options apply.
      if (!mcpSettingsPanel.isPortValid())
         return new SearchOptions(
            "MCP",
            "Port must be between 1 and 65535",
            () -> mcpSettingsPanel.focusPortField());

      return super.getOptions();
   }

   @Override
   public void onShow() {
      // Saves the values without comparing them against the current settings.
      AppSettings.getInstance().setLocalMcpEnabled(mcpSettingsPanel.isAutoStartEnabled());
      AppSettings.getInstance().setMcpPort(mcpSettingsPanel.getPort());
   }

   @Override
   protected void prepareLayout() {
      // mcpSettingsPanel is null until createControls runs, hence the check.
      if (mcpSettingsPanel != null)
         mcpSettingsPanel.refresh();
   }

   @Override
   public void reset() {
      // Reset reuses prepareLayout, so it reloads the inner panel through refresh.
      prepareLayout();
   }
}
