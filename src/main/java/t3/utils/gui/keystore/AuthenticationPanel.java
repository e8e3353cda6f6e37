/*
 * Builds the authentication preferences panel, where the user picks License Manager or Access
 * Manager with radio buttons, edits the Access Manager endpoint and, behind a feature flag, turns
 * on remote 3T Lens tools and keeps their URL list. The constructor copies the current settings
 * from the AccessManager and AccessSettings singletons into fields, and createControls sets the
 * widgets' first state from those fields. The URL add and remove listeners change
 * remoteToolsEndpoints in place and refresh the table that shows that same set. onShow writes the
 * widget values back, and applySettings logs the user out and reconfigures access only when the
 * manager choice or endpoint changed.
 */
package t3.utils.gui.keystore;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.math3.util.Pair;
import org.eclipse.jface.layout.TableColumnLayout;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Item;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

import app.session.AccessManager;
import app.session.accessmanager.AccessSettings;
import app.eldanex.gui.AppWindow;
import t3.eldanex.mongodb.app.ApplicationRunner;
import app.utils.FeatureFlag;
import app.utils.PermissionChecker;
import app.utils.docsview.FocusCellTableViewer;
import t3.utils.gui.icons.IconKey;
import t3.utils.gui.icons.IconRegistry;
import t3.utils.gui.panels.MessageComposite;
import t3.utils.gui.panels.NotificationStyle;
import t3.utils.gui.panels.SearchOptions;
import t3.utils.gui.panels.SearchablePanel;
import app.session.SessionManager;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.GridLayoutBuilder;
import t3.utils.swt.SwtUtils;
import t3.utils.swt.ToolBarFinder;

public class AuthenticationPanel extends SearchablePanel {

   /**
    * Access Manager state at construction; it picks the radio button selected first and whether
    * the endpoint field starts enabled.
    */
   private boolean active = false;
   /**
    * When true the endpoint comes from policy: the endpoint field stays disabled, License Manager
    * is disabled and a notice row is added.
    */
   private boolean sshEnabled = false;
   /**
    * Starts as "" so a null stored setting shows an empty endpoint field.
    */
   private String endpoint = "";

   Button accessManagerButton;
   private Button licenseManagerButton;
   private Text endpointText;

   private boolean remoteToolsEnabled = false;
   private Button remoteToolsButton;

   /**
    * The table's input is this same set object, so adding to or removing from it and then calling
    * urlTable.refresh() updates the rows; a URL added twice yields one entry.
    */
   Set remoteToolsEndpoints = new HashSet();
   Text urlText;
   private ToolBar urlToolBar;
   private ToolItem addUrlItem;
   private ToolItem removeUrlItem;
   FocusCellTableViewer urlTable;

   /**
    * The values read here are only a starting point; the widgets hold the user's edits until
    * onShow saves them.
    */
   public AuthenticationPanel(Composite parent) {
      super(parent);

      sshEnabled = AccessManager.getInstance().isSshEnabled();
      active = AccessManager.getInstance().isActive();
      // This local shadows the field; a null setting leaves the field at "".
      String endpoint = AccessManager.getInstance().getSshSetting();
      if (endpoint != null) {
         this.endpoint = endpoint;
      }

      remoteToolsEndpoints = AccessSettings.getInstance().getRemoteToolsEndpoints();
      remoteToolsEnabled = AccessSettings.getInstance().isRemoteToolsEnabled();
   }

   @Override
   protected void createControls(Composite parent) {
      rootComposite = new Composite(parent, SWT.NONE);
      rootComposite.setLayout(GridLayoutBuilder.create()
         .margins(25, 0)
         .extendedMargins(0, 0, 0, 10)
         .spacing(-1, 10)
         .build());
      rootComposite.setLayoutData(GridDataBuilder.fillDefaults().grab(true, true).build());
      createManagerSection(rootComposite);
      createEndpointRow(rootComposite);
      createPolicyNotice(rootComposite);

      createRemoteToolsSection(rootComposite);

      // Lays out all descendants again so every section added above gets its size.
      rootComposite.layout(true, true);
   }

   private void createRemoteToolsSection(Composite parent) {
      // With the flag off, remoteToolsButton and the URL widgets are never created and stay null,
      // which is why later code checks them before use.
      if (!FeatureFlag.TOOLS_INTEGRATION.isEnabled())
         return;

      SwtUtils.addSeparator(parent);

      Composite remoteToolsComposite = new Composite(parent, SWT.NONE);
      remoteToolsComposite.setLayout(GridLayoutBuilder.create().margins(5, 5).build());
      remoteToolsComposite.setLayoutData(
         GridDataBuilder.fillDefaults().grab(true, false).span(2, 1).build()
      );

      // The next lines use remoteToolsButton at once, so they rely on addEntry running this
      // supplier before it returns.
      addEntry(() -> {
         String REMOTE_TOOLS_LABEL = "Enable 3T Lens Tools";
         remoteToolsButton = new Button(remoteToolsComposite, SWT.CHECK);
         remoteToolsButton.setText(REMOTE_TOOLS_LABEL);
         return new Pair<>(REMOTE_TOOLS_LABEL, remoteToolsButton);
      });

      // Ticking or unticking the box only enables or disables the URL controls here; the choice is
      // stored in onShow.
      remoteToolsButton.addSelectionListener(SelectionListener.widgetSelectedAdapter(e -> {
         setUrlControlsEnabled(remoteToolsButton.getSelection());
      }));
      // A programmatic setSelection does not fire SWT selection events, so the URL controls are
      // synced explicitly at the end of this method.
      remoteToolsButton.setSelection(remoteToolsEnabled);

      String REMOTE_TOOLS_NOTICE =
         "This option allows your Studio 3T Desktop to communicate with remote 3T Lens tools.";
      addEntry(() -> {
         Label label = new Label(remoteToolsComposite, SWT.NONE);
         label.setText(REMOTE_TOOLS_NOTICE);
         return new Pair<>(REMOTE_TOOLS_NOTICE, label);
      });

      createUrlSection(remoteToolsComposite);

      // Runs after createUrlSection because the URL widgets must exist before they can be enabled
      // or disabled.
      setUrlControlsEnabled(remoteToolsEnabled);
   }

   private void setUrlControlsEnabled(boolean enabled) {
      if (!SwtUtils.isDisposed(urlText))
         urlText.setEnabled(enabled);
      if (!SwtUtils.isDisposed(urlToolBar))
         urlToolBar.setEnabled(enabled);
      // urlTable is checked for null separately because getTable() is called on it.
      if (urlTable != null && !SwtUtils.isDisposed(urlTable.getTable()))
         urlTable.getTable().setEnabled(enabled);
   }

   /**
    * The checkbox keeps its tick when made unavailable. The URL controls are enabled only when
    * Access Manager is selected and the box is ticked, so Access Manager off with the box ticked
    * still disables them. It reads accessManagerButton, so it needs the manager section to exist.
    */
   final void setRemoteToolsAvailable(boolean available) {
      if (!SwtUtils.isDisposed(remoteToolsButton)) {
         remoteToolsButton.setEnabled(available);
         setUrlControlsEnabled(
            accessManagerButton.getSelection() && remoteToolsButton.getSelection());
      }
   }

   /**
    * Three columns hold the label, text field and toolbar; the table below spans all three with a
    * 160-pixel height hint.
    */
   private void createUrlSection(Composite parent) {
      Composite urlComposite = new Composite(parent, SWT.NONE);
      urlComposite.setLayout(GridLayoutBuilder.create()
         .numColumns(3)
         .extendedMargins(0, 5, 5, 5)
         .spacing(5, 5)
         .build());
      urlComposite.setLayoutData(
         GridDataBuilder.fillDefaults().grab(true, false).build()
      );

      // Must run before the selection listener below, which uses removeUrlItem.
      createUrlControls(urlComposite);

      Composite tableComposite = new Composite(urlComposite, SWT.NONE);
      tableComposite.setLayoutData(GridDataBuilder.fillDefaults().grab(true, true).span(3, 1).hint(SWT.DEFAULT, 160).build());
      Table table = (Table) ToolBarFinder.TABLE.create(tableComposite);

      TableColumn nameColumn = new TableColumn(table, SWT.NONE);
      nameColumn.setText("Remote 3T Lens Tools URLs");
      nameColumn.setResizable(false);

      // A single weighted column in a TableColumnLayout fills the table's full width, so it is not
      // resizable.
      TableColumnLayout layout = new TableColumnLayout();
      layout.setColumnData(nameColumn, new ColumnWeightData(1));
      tableComposite.setLayout(layout);

      urlTable = new FocusCellTableViewer(table);
      TableViewerColumn nameColumnViewer = new TableViewerColumn(urlTable, nameColumn);
      // The default ColumnLabelProvider shows each element's toString(), here the URL string.
      nameColumnViewer.setLabelProvider(new ColumnLabelProvider());
      urlTable.setContentProvider(new ArrayContentProvider());
      // Remove is enabled only while at least one row is selected.
      urlTable.addSelectionChangedListener(event -> {
         boolean itemIsSelected = !getSelectedUrls().isEmpty();
         removeUrlItem.setEnabled(itemIsSelected);
      });
      urlTable.setInput(remoteToolsEndpoints);
   }

   private void createUrlControls(Composite parent) {
      new Label(parent, SWT.NONE).setText("URL:");

      urlText = (Text) ToolBarFinder.TEXT.create(parent);
      urlText.setLayoutData(GridDataBuilder.fillDefaults().grab(true, false).build());
      // Add is enabled only for non-blank text, so "   " keeps it disabled; the text is added
      // untrimmed.
      urlText.addModifyListener(e -> {
         String urlValue = urlText.getText();
         boolean validUrl = StringUtils.isNotBlank(urlValue);
         addUrlItem.setEnabled(validUrl);
      });

      urlToolBar = (ToolBar) ToolBarFinder.TOOLBAR.create(parent);
      urlToolBar.setLayout(GridLayoutBuilder.create().build());
      urlToolBar.setLayoutData(GridDataBuilder.fillDefaults().build());

      addUrlItem = new ToolItem(urlToolBar, SWT.PUSH);
      addUrlItem.setText("&Add URL");
      addUrlItem.setImage(IconRegistry.getImage(IconKey.Add));
      // Starts disabled because the field starts empty and no modify event has fired yet.
      addUrlItem.setEnabled(false);
      addUrlItem.addSelectionListener(new AddUrlListener(this));

      removeUrlItem = new ToolItem(urlToolBar, SWT.PUSH);
      removeUrlItem.setText("&Remove URL");
      removeUrlItem.setImage(IconRegistry.getImage(IconKey.Remove));
      removeUrlItem.setEnabled(false);
      removeUrlItem.addSelectionListener(new RemoveUrlListener(this));

      // The search key joins the item texts with no separator, giving "&Add URL&Remove URL".
      addEntry(() -> new Pair<>(
         Arrays.stream(urlToolBar.getItems()).map(Item::getText).collect(Collectors.joining()),
         urlToolBar));
   }

   /**
    * Converts each selected table element to its string into a new set, which is empty when
    * nothing is selected.
    */
   public Set getSelectedUrls() {
      return (Set) urlTable
         .getStructuredSelection()
         .stream()
         .map(Object::toString)
         .collect(Collectors.toSet());
   }

   /**
    * The notice is shown only for a policy-set endpoint.
    */
   private void createPolicyNotice(Composite parent) {
      if (sshEnabled) {
         GridData noticeLayout = GridDataBuilder.fillDefaults().grab(true, false).build();
         final Composite notice = parent;
         GridData theNoticeLayout = noticeLayout;
         this.createNoticeRow(notice, theNoticeLayout);
      }
   }

   private void createEndpointRow(Composite parent) {
      Composite endpointComposite = new Composite(parent, SWT.NONE);
      endpointComposite.setLayout(GridLayoutBuilder.create().margins(5, 5).numColumns(2).build());
      endpointComposite.setLayoutData(
         GridDataBuilder.fillDefaults().grab(true, false).span(2, 1).build()
      );

      new Label(endpointComposite, SWT.NONE).setText("Endpoint:");

      endpointText = (Text) ToolBarFinder.TEXT.create(endpointComposite);
      endpointText.setLayoutData(GridDataBuilder.fillDefaults().grab(true, false).build());
      endpointText.setText(endpoint);

      // Uses the construction-time state, not the radio buttons' state at this moment.
      setEndpointEnabled(active);
   }

   private void createManagerSection(Composite parent) {
      Composite managerComposite = new Composite(parent, SWT.NONE);
      managerComposite.setLayout(GridLayoutBuilder.create().margins(5, 5).build());
      managerComposite.setLayoutData(
         GridDataBuilder.fillDefaults().grab(true, false).span(2, 1).build()
      );

      // SWT.WRAP together with horizontal grab lets the long text wrap to the panel's width.
      Label description = new Label(managerComposite, SWT.WRAP);
      description.setText(
         "Choose whether Studio 3T should use Access Manager or License Manager for authentication.\n" +
         "Switching managers will log you out of the current one and you will need to sign in again with the new manager.\n" +
         "\n" +
         "The change will apply once you click OK in Preferences."
      );
      description.setLayoutData(
         GridDataBuilder.fillDefaults().grab(true, false).build()
      );

      SwtUtils.addSeparator(managerComposite);

      addEntry(() -> {
         // Both radios share managerComposite, so SWT keeps them mutually exclusive.
         licenseManagerButton = new Button(managerComposite, SWT.RADIO);
         String licenseText = "Enable License Manager";
         licenseManagerButton.setText(licenseText);
         return new Pair<>(licenseText, licenseManagerButton);
      });

      addEntry(() -> {
         accessManagerButton = new Button(managerComposite, SWT.RADIO);
         String accessText = "Enable Access Manager";
         accessManagerButton.setText(accessText);
         return new Pair<>(accessText, accessManagerButton);
      });

      // Selecting one radio in an SWT group sends selection events to both the newly selected and
      // the deselected button, so a listener on this one button sees every switch.
      accessManagerButton.addSelectionListener(new AccessManagerToggleListener(this));

      (active ? accessManagerButton : licenseManagerButton).setSelection(true);

      // A policy-defined endpoint forces the Access Manager
      if (sshEnabled) {
         // Overrides the choice made from active, so policy wins even if Access Manager was
         // inactive.
         accessManagerButton.setSelection(true);
         licenseManagerButton.setSelection(false);
         licenseManagerButton.setEnabled(false);
      }
   }

   /**
    * Example: with sshEnabled true the field is disabled whatever the argument is; otherwise it
    * follows the argument.
    */
   final void setEndpointEnabled(boolean highlight) {
      endpointText.setEnabled(!sshEnabled && highlight);
   }

   /**
    * The caller supplies the layout data; the message panel registers its own search entry.
    */
   protected void createNoticeRow(Composite parent, GridData layoutData) {
      Composite noticeComposite = new Composite(parent, SWT.NONE);
      noticeComposite.setLayout(GridLayoutBuilder.create().build());
      noticeComposite.setLayoutData(layoutData);
      String noticeMessage = "Your Access Manager endpoint has been set through a Windows Group policy and therefore cannot be changed.";
      MessageComposite noticePanel = new MessageComposite(noticeComposite, noticeMessage, NotificationStyle.INFO);
      addEntry(() -> noticePanel.getSearchEntry());
   }

   /**
    * Remote tools settings are saved without comparing against the stored ones, while access
    * changes go through applySettings, which skips them when unchanged.
    */
   @Override
   protected void onShow() {
      boolean useAccessManager = accessManagerButton.getSelection();
      String endpoint = endpointText.getText();

      // Skipped when the feature flag left the remote tools section unbuilt.
      if (!SwtUtils.isDisposed(remoteToolsButton)) {
         boolean enabled = remoteToolsButton.getSelection();
         AccessSettings.getInstance().setRemoteToolsEnabled(enabled);
         AccessSettings.getInstance().setRemoteToolsEndpoints(remoteToolsEndpoints);
      }

      applySettings(useAccessManager, endpoint);
   }

   @Override
   protected void prepareLayout() {
      // Nothing to prepare
   }

   @Override
   public void reset() {
      // Not needed
   }

   @Override
   public SearchOptions getOptions() {
      // With Access Manager selected and a blank or whitespace-only endpoint, this returns options
      // carrying an error title, a message and an action that does nothing; otherwise the base
      // options apply.
      if (accessManagerButton.getSelection() && StringUtils.isBlank(endpointText.getText())) {
         return new SearchOptions (
            "Endpoint Required",
            "The Access Manager endpoint cannot be empty. Please enter a valid endpoint to proceed with authentication",
            () -> {});
      }

      return super.getOptions();
   }

   private void applySettings(boolean enableAccessManager, String endpoint) {
      // An unchanged choice and endpoint return early, so the user is not logged out.
      if (isUnchanged(enableAccessManager, endpoint))
         return;

      {
         // Session listeners are paused so that logging out and reconfiguring do not send session
         // events while access is only half switched; they resume after configureAccess.
         SessionManager.getSessionListeners().pause();
         if (SessionManager.getCurrentSession().isLoggedIn())
            SessionManager.getCurrentSession().logUserOut();

         AccessManager.getInstance().configureAccess(enableAccessManager, endpoint);

         SessionManager.getSessionListeners().resume();

         // Deferred onto the SWT event queue, so the permission, account, tree view and license
         // refresh runs after the current event has finished.
         SwtUtils.asyncExec(() -> {
            PermissionChecker.refresh();

            final AppWindow appWindow = AppWindow.getInstance();
            // The main window may not exist, and then only permissions and license status are
            // refreshed.
            if (appWindow != null) {
               appWindow.resetAccount();
               appWindow.getTreeView().setAccessManagerEnabled(enableAccessManager);
            }

            ApplicationRunner.refreshLicenseStatus();
         });
      }
   }

   /**
    * StringUtils.equals is null-safe. Example: active true, setting "host:1", Access Manager
    * selected and text "host:1" gives true; a null setting against "" text counts as changed.
    */
   private boolean isUnchanged(boolean enableAccessManager, String endpoint) {
      final AccessManager accessManager = AccessManager.getInstance();
      return
         accessManager.isActive() == enableAccessManager
            && StringUtils.equals(accessManager.getSshSetting(), endpoint);
   }
}
