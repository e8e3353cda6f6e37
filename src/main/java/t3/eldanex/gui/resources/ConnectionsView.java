/*
 * Builds the main window's connections sidebar: a narrow left strip of icon tabs and a collapse
 * button, beside a vertical DetailsSash whose top is the content area and whose bottom is a host
 * for the resources and operations panes. When either assistant flag is on, the content area is a
 * stack that switches between the editor, AI helper and support chat pages; otherwise it holds the
 * editor directly. Tab clicks go through createTab: while the sidebar is collapsed they open a
 * popup, and otherwise they toggle a pane or run the tab's action. showPanel and hidePanel keep at
 * most one pane of detailHost visible and apply that pane's stored split weights. Resizing
 * detailHost recomputes the weights through SidebarSplitWeights so the bottom keeps room for its
 * headers. The shared collapsed flag drives click handling, border painting and the strip, and the
 * layout version is kept in the AiSettingsChecker values.
 */
package t3.eldanex.gui.resources;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Sash;
import org.pmw.tinylog.Logger;

import app.eldanex.gui.ActionFacade;
import app.eldanex.gui.AppWindow;
import app.eldanex.gui.OpenConnectionsTreeView;
import app.eldanex.gui.WindowOpener;
import t3.eldanex.gui.support.SupportPanel;
import t3.eldanex.gui.support.SupportPanelCallbacks;
import app.utils.FeatureFlag;
import app.utils.PlatformUtils;
import t3.eldanex.mongodb.app.ApplicationRunner;
import t3.utils.gui.connection.MessageDialogs;
import t3.utils.gui.icons.IconKey;
import t3.utils.gui.icons.IconRegistry;
import t3.utils.gui.theming.Theme;
import t3.utils.gui.theming.ThemeColors;
import t3.utils.jobs.JobRunner;
import t3.utils.jobs.queue.JobQueue;
import t3.utils.logging.TelemetryReporter;
import t3.utils.operations.OperationsTree;
import t3.utils.operations.panel.OperationsDetails;
import t3.utils.operations.panel.PanelFactory;
import t3.utils.settings.AiSettingsChecker;
import t3.utils.swt.DetailsSash;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.GridLayoutBuilder;
import t3.utils.swt.SwtUtils;
import t3.utils.swt.tabs.DTabFolder;
import t3.utils.swt.tabs.TabItem;

public class ConnectionsView extends Composite {

    private AppWindow appWindow;
    /**
     * True while the sash is hidden. setExpanded sets it, and tab clicks, paint listeners,
     * onChatRequest and the toggle strip (through isCollapsed) read it.
     */
    private boolean collapsed;
    private final ActionFacade actionFacade;
    /**
     * Only stored and returned by this class; nothing here reads it.
     */
    private boolean suppressTabClick;

    private Composite sidebarContainer;
    private DetailsSash sashForm;
    /**
     * Stays null until the first handled resize event, when onSashEvent finds the Sash child of
     * sashForm and keeps it so the MouseUp listener is added once.
     */
    private Sash sash;
    private Composite iconBar;
    private Composite leftStrip;

    /**
     * Assigned by createContent; the constructor calls updateContent on it, so createContent must
     * run before that call.
     */
    OpenConnectionsTreeView editorPanel = null;

    // Content stack swapping the editor, AI helper and support chat pages
    private Composite contentArea;
    /**
     * Null when neither assistant flag is on; editorPage, aiHelperPage and supportChatPage then
     * stay null as well, which is why the selection checks test for null first.
     */
    private StackLayout contentStack;
    private Composite editorPage;
    private Composite aiHelperPage;
    private Composite supportChatPage;
    /**
     * Bottom side of the sash; its children are the panes that showPanel and hidePanel show, hide
     * and exclude from layout.
     */
    private Composite detailHost;
    private Composite tabsContainer;
    private MyResourcesPane resourcesTree;
    private ResourcePaneHost operationsPanel;
    private ContentPanelController aiHelper;
    private SupportPanel supportChat;

    private SidebarIconTab supportChatTab;
    private SidebarItemBase serverTab;
    private SidebarItemBase operationsTab;
    private SidebarItemBase resourcesTab;

    private SidebarToggleButton collapseButton;

    /**
     * Settings key whose stored value is read as a Number by getLayoutVersion and written by
     * saveLayout.
     */
    private static final String LAYOUT_VERSION_KEY = "window.layoutVersion";
    private final JobRunner taskProgress = new JobRunner();
    private final JobQueue operationLog = new JobQueue();

    public ConnectionsView( Composite parent, AppWindow appWindow ) {
        super( parent, SWT.NONE );
        this.appWindow = appWindow;
        actionFacade = new ActionFacade( appWindow );
        this.setLayout( GridLayoutBuilder.create().padding( 8, 2, 8, 5 ).build() );
        this.setLayoutData( GridDataBuilder.createFill().margin( 4, 4 ).grab( true, true ).build() );

        // The container must exist first because the toggle strip is created as its child. Its
        // two-column grid puts the strip in the first column and sashForm in the second.
        createSidebarContainer();
        leftStrip = createToggleStrip();

        // The icon bar is created before createTabs because the server, AI helper and chat tabs
        // are its children. The tabs host and collapse button are added to the strip after it,
        // which gives their top-to-bottom order.
        createIconBar( leftStrip );

        createTabs();

        createCollapseButton( leftStrip );
        leftStrip.setBackground( ThemeColors.getBackground() );

        // Created after the tabs; the tab suppliers only read sashForm and the pages when they are
        // evaluated, not while they are built.
        sashForm = new DetailsSash( sidebarContainer, SWT.NONE );
        sashForm.setLayoutData( GridDataBuilder.create().grab( true, true ).build() );
        sashForm.setOrientation( SWT.VERTICAL );

        // contentArea is the first child of sashForm and detailHost the second, so they are the
        // top and bottom entries of the [top, bottom] weights.
        createContent( appWindow );
        detailHost = new Composite( sashForm, SWT.NONE );
        detailHost.setLayout( GridLayoutBuilder.create().build() );
        detailHost.setLayoutData( GridDataBuilder.create().grab( true, true ).build() );

        sidebarContainer.layout( true, true );
        // Needs both detailHost and sashForm, because the panes are created inside detailHost and
        // laid out through sashForm.
        restoreViews();

        // onSashEvent reads operationsPanel, which restoreViews creates just above.
        detailHost.addListener( SWT.Resize, this::onSashEvent );

        editorPanel.updateContent();
        detailHost.redraw();
        // Passing false means the resources pane is only shown when both the team sharing flag and
        // the AI settings are enabled.
        applyTeamSharing( false );
    }

    public void refreshResources() {
        resourcesTree.refresh();
    }

    private void restoreViews() {
        // Each pane is created and then hidden at once, so it exists as a child of detailHost but
        // is excluded from layout until a tab shows it.
        if ( resourcesTab != null ) {
            openResources();
            // The enabled value read before hidePanel is written back afterwards, so it is the
            // same after this block as it was before.
            boolean wasEnabled = AiSettingsChecker.getInstance().isEnabled();
            hidePanel( resourcesTree );
            AiSettingsChecker.getInstance().setEnabled( wasEnabled );
        }
        if ( operationsTab != null ) {
            openOperations();
            hideOperationsPanel();
        }
        if ( FeatureFlag.AI_HELPER_GLOBAL.isEnabled() ) {
            // aiHelperPage exists whenever this flag is on, because hasAssistants is true in that
            // case and createContent builds the page.
            aiHelper = new ContentPanelController( this, appWindow, aiHelperPage );
            aiHelper.init();
        }
        if ( FeatureFlag.SUPPORT_CHAT.isEnabled() ) {
            // The first two callbacks both close the chat and return to the editor; the third
            // shows the chat page unless the sidebar is collapsed.
            supportChat = new SupportPanel( supportChatPage, new SupportPanelCallbacks(
                    this::onChatClosed,
                    this::onChatClosed,
                    this::onChatRequest ) );
        }
    }

    private void createTabs() {
        // Server, AI helper and chat tabs go into the icon bar. The tabs host must be created
        // before the resources and operations tabs, because they are its children.
        createServerTab();
        if ( FeatureFlag.AI_HELPER_GLOBAL.isEnabled() ) {
            createAiHelperTab();
        }
        if ( FeatureFlag.SUPPORT_CHAT.isEnabled() ) {
            createSupportChatTab();
        }
        createTabsHost( leftStrip );
        createResourcesTab();
        createOperationsTab();
    }

    SidebarIconTab createTab( Composite parent, PaneDescriptor descriptor ) {
        // A one-element array lets the click lambda reach the tab it is passed to, since the tab
        // is not assigned until its constructor returns.
        SidebarIconTab[] tabHolder = new SidebarIconTab[1];
        tabHolder[0] = new SidebarIconTab( parent,
                descriptor.getIcon(),
                descriptor.getSubtitleSupplier(),
                () -> {
                    // Section and content come from the descriptor's badge and tooltip suppliers,
                    // cast to the types the handler needs. When the content is null the click does
                    // nothing.
                    SidebarSection section = (SidebarSection) descriptor.getBadgeSupplier().get();
                    Composite content = (Composite) descriptor.getTooltipSupplier().get();
                    if ( content == null ) {
                        return;
                    }
                    // When collapsed, the content opens in a popup placed against the left strip.
                    // The popup's callback clears this tab's selection.
                    if ( collapsed ) {
                        // The bottom margin comes from the sidebar container's grid layout when
                        // the tab has a section, and from this view's own grid layout otherwise.
                        int bottomMargin = ((GridLayout) (section != null
                                ? sidebarContainer.getLayout() : getLayout())).marginBottom;
                        new SidebarPopupWindow( AppWindow.getShell(), content, leftStrip.getBounds(),
                                bottomMargin, () -> tabHolder[0].setSelected( false ) ).open();
                    } else if ( section != null ) {
                        // When expanded, a tab with a section toggles that pane. Only tabs without
                        // a section run their action.
                        togglePanel( section );
                    } else if ( descriptor.getAction() != null ) {
                        descriptor.getAction().run();
                    }

                }, descriptor.getKey() );
        return tabHolder[0];
    }

    private void createServerTab() {
        // With assistants, the server tab shows as selected only while editorPage is on top of the
        // stack; without them it always shows as selected. Its section supplier gives null, and
        // its action is showEditor only with assistants, so an expanded click does nothing without
        // them.
        PaneDescriptor descriptor = PaneDescriptor.builder()
                .withIcon( IconRegistry.getImage( IconKey.Server ) )
                .withVisible( () -> hasAssistants()
                        ? contentStack != null && contentStack.topControl == editorPage
                        : true )
                .withEnabled( () -> (Composite) this.appWindow.getTreeView().getControl() )
                .withCollapsed( () -> null )
                .withAction( hasAssistants() ? this::showEditor : null )
                .build();
        serverTab = createTab( iconBar, descriptor );
    }

    private void createAiHelperTab() {
        // Selected while aiHelperPage is on top. Its content supplier gives the helper's panel, or
        // null when no helper exists, in which case createTab ignores the click.
        PaneDescriptor descriptor = PaneDescriptor.builder()
                .withIcon( IconRegistry.getImage( IconKey.AiHelper ) )
                .withVisible( this::isAiHelperSelected )
                .withEnabled( this::aiHelperComposite )
                .withCollapsed( () -> null )
                .withAction( this::openAiHelper )
                .build();
        createTab( iconBar, descriptor );
    }

    Composite aiHelperComposite() {
        return aiHelperControlOf( aiHelper );
    }

    /** Returns the helper's panel, or null when there is no helper. */
    static Composite aiHelperControlOf( ContentPanelController controller ) {
        if ( controller == null ) {
            return null;
        }
        return controller.getPanel();
    }

    /**
     * Decides in createContent whether a stack of pages is built, and in createServerTab whether
     * the server tab gets an action.
     */
    private boolean hasAssistants() {
        return FeatureFlag.AI_HELPER_GLOBAL.isEnabled() || FeatureFlag.SUPPORT_CHAT.isEnabled();
    }

    private void createSupportChatTab() {
        PaneDescriptor descriptor = PaneDescriptor.builder()
                .withIcon( IconRegistry.getImage( IconKey.SupportChat ) )
                .withVisible( this::isSupportChatSelected )
                .withEnabled( this::supportChatControl )
                .withCollapsed( () -> null )
                .withAction( this::showSupportChat )
                .withTooltip( "SIDEBAR_SUPPORT_TAB" )
                .build();
        // Kept in a field so activateSupportChat and deselectSupportChatTab can reach it later.
        supportChatTab = createTab( iconBar, descriptor );
        supportChatTab.setTooltip( "Orbitdesk Support" );
    }

    public void activateSupportChat() {
        if ( !SwtUtils.isNullOrDisposed( supportChatTab ) ) {
            supportChatTab.select();
        }
    }

    boolean isSupportChatSelected() {
        return contentStack != null && supportChatPage != null
                && contentStack.topControl == supportChatPage;
    }

    void showSupportChat() {
        // Both are null when the support chat flag is off; the stack and page are then left
        // unchanged.
        if ( SwtUtils.isNullOrDisposed( supportChatPage ) || SwtUtils.isNullOrDisposed( contentArea ) ) {
            return;
        }
        contentStack.topControl = supportChatPage;
        contentArea.layout();
        redraw();
        // Every switch to the chat page also refreshes the chat's attachments when the panel
        // exists.
        startSupportChat();
    }

    private void startSupportChat() {
        if ( !SwtUtils.isNullOrDisposed( supportChat ) ) {
            supportChat.refreshAttachments();
        }
    }

    /**
     * Runs as the chat tab's content supplier, so it has side effects. A null result (no panel, or
     * a popped-out panel) deselects the tab; otherwise it refreshes the attachments before the
     * panel is returned.
     */
    Composite supportChatControl() {
        Composite composite = chatControlOf( supportChat );
        if ( composite == null ) {
            deselectSupportChatTab();
        } else {
            startSupportChat();
        }
        return composite;
    }

    private void deselectSupportChatTab() {
        if ( supportChatTab != null ) {
            supportChatTab.setSelected( false );
        }
    }

    /** Null when there is no chat panel or it is not shown in the sidebar, else the panel. */
    static Composite chatControlOf( SupportPanel panel ) {
        if ( panel == null ) {
            return null;
        }
        // For a popped-out panel, onPopOutActivated runs and null is returned, so supportChatControl
        // deselects the tab rather than host the panel.
        if ( panel.isPoppedOut() ) {
            panel.onPopOutActivated();
            return null;
        }
        return panel;
    }

    /**
     * If the chat sits in a DetachedPanel, that window is closed first; the stack then goes back
     * to the editor page.
     */
    private void onChatClosed() {
        closeWindowOf( supportChat );
        showEditor();
    }

    private void onChatRequest() {
        // While collapsed, the sash and its pages are hidden, so the page switch is skipped.
        if ( !collapsed ) {
            showSupportChat();
        }
    }

    private void closeWindowOf( Composite composite ) {
        if ( SwtUtils.isNullOrDisposed( composite ) ) {
            return;
        }
        Composite parent = composite.getParent();
        // Only panels hosted in a DetachedPanel have a separate window to close; otherwise nothing
        // happens.
        if ( parent instanceof DetachedPanel ) {
            ((DetachedPanel) parent).getWindow().close();
        }
    }

    private void openAiHelper() {
        showAiHelper();
        // The telemetry entry records "sidebar" as where the helper was opened.
        TelemetryReporter.INSTANCE.logAiHelperGlobalOpened( "sidebar" );
    }

    boolean isAiHelperSelected() {
        return contentStack != null && aiHelperPage != null
                && contentStack.topControl == aiHelperPage;
    }

    void showEditor() {
        // editorPage is null without assistants, because the editor then sits directly in
        // contentArea and there is no stack to switch.
        if ( editorPage == null ) {
            return;
        }
        contentStack.topControl = editorPage;
        contentArea.layout();
        redraw();
    }

    void showAiHelper() {
        if ( aiHelperPage == null ) {
            return;
        }
        contentStack.topControl = aiHelperPage;
        contentArea.layout();
        // Bring the AI Helper window to front if it is undocked.
        if ( aiHelper != null ) {
            HelpTarget helpTarget = aiHelper.getPanel();
            if ( helpTarget != null ) {
                boolean activated = helpTarget.activateWindow();
                // Logs SUCCESS when activateWindow returns true and NOT_NEEDED otherwise.
                Logger.trace( "AI Helper undocked window activation: {}", new Object[] { activated ? "SUCCESS" : "NOT_NEEDED" } );
            }
        }
        redraw();
    }

    private void createResourcesTab() {
        // The section supplier returns the pane itself, so an expanded click toggles it with
        // togglePanel. The pane counts as selected only while it exists and is visible.
        PaneDescriptor descriptor = PaneDescriptor.builder()
                .withIcon( IconRegistry.getImage( IconKey.OpenConnectionsTreeFolder ) )
                .withVisible( () -> (resourcesTree != null && resourcesTree.isVisible()) )
                .withEnabled( () -> resourcesTree.getContentArea() )
                .withCollapsed( () -> resourcesTree )
                .withTooltip( "SIDEBAR_MY_RESOURCES_TAB" ).build();
        resourcesTab = createTab( tabsContainer, descriptor );
    }

    private void createOperationsTab() {
        // Built like the resources tab, but with no tooltip key; clicks toggle operationsPanel.
        PaneDescriptor descriptor = PaneDescriptor.builder()
                .withIcon( IconRegistry.getImage( IconKey.Operations ) )
                .withVisible( () -> operationsPanel != null && operationsPanel.isVisible() )
                .withEnabled( () -> operationsPanel.getContentArea() )
                .withCollapsed( () -> operationsPanel )
                .build();
        operationsTab = createTab( tabsContainer, descriptor );
    }

    private void createCollapseButton( Composite parent ) {
        // One handler both collapses and expands. The paint listener passes the collapsed flag to
        // drawBorder, so the drawn border changes with the sidebar's state.
        this.collapseButton = new SidebarToggleButton( parent, IconRegistry.getImage( IconKey.PrevPage ), "Collapse sidebar",
                () -> { if ( collapsed ) expandSidebar(); else collapseSidebar(); } );
        this.collapseButton.addPaintListener( ( PaintEvent e ) ->
            SwtUtils.drawBorder( e.gc, this.collapseButton,
                    Theme.getColor( "smooth-border", Display.getDefault().getSystemColor( SWT.COLOR_GRAY ) ),
                    false, this.collapsed, false, true ) );
    }

    private void createContent( AppWindow window ) {
        contentArea = new Composite( sashForm, SWT.NONE );
        contentArea.setLayoutData( GridDataBuilder.create().margin( 4, 4 ).grab( true, true ).build() );

        if ( hasAssistants() ) {
            contentStack = new StackLayout();
            contentArea.setLayout( contentStack );

            editorPage = new Composite( contentArea, SWT.NONE );
            // One padding side is 0 on Mac and 7 elsewhere, the same padding used for contentArea
            // in the branch without a stack.
            editorPage.setLayout( GridLayoutBuilder.create().padding( 0, 0, PlatformUtils.isMac() ? 0 : 7, 0 ).build() );
            editorPanel = OpenConnectionsTreeView.open( editorPage, window );
            editorPanel.getControl().setLayoutData( GridDataBuilder.create().grab( true, true ).build() );

            aiHelperPage = new Composite( contentArea, SWT.NONE );
            aiHelperPage.setLayout( GridLayoutBuilder.create().build() );

            if ( FeatureFlag.SUPPORT_CHAT.isEnabled() ) {
                supportChatPage = new Composite( contentArea, SWT.NONE );
                supportChatPage.setLayout( GridLayoutBuilder.create().build() );
            }

            // The editor is the first page on top, so the server tab starts out selected.
            contentStack.topControl = editorPage;
        } else {
            contentArea.setLayout( GridLayoutBuilder.create().padding( 0, 0, PlatformUtils.isMac() ? 0 : 7, 0 ).build() );
            editorPanel = OpenConnectionsTreeView.open( contentArea, window );
            editorPanel.getControl().setLayoutData( GridDataBuilder.create().grab( true, true ).build() );
        }
        // Each resize of the connection tree asks the window to update its layout.
        editorPanel.getTree().addListener( SWT.Resize, ( Event e ) -> window.updateLayout() );
    }

    private void createTabsHost( Composite parent ) {
        tabsContainer = new Composite( parent, SWT.NONE );
        tabsContainer.setLayout( GridLayoutBuilder.create().spacing( 0, 0 ).build() );
        tabsContainer.setLayoutData( GridDataBuilder.create().build() );
        tabsContainer.addPaintListener( (PaintEvent e) ->
            SwtUtils.drawBorder( e.gc, this.tabsContainer,
                Theme.getColor( "smooth-border", Display.getDefault().getSystemColor( SWT.COLOR_GRAY ) ),
                false, false, false, true ) );
    }

    private void createIconBar( Composite parent ) {
        // IconBar receives this view as well as the strip it is placed in.
        this.iconBar = new IconBar( this, parent, SWT.NONE );
        this.iconBar.setLayout( GridLayoutBuilder.create().spacing( 0, 0 ).build() );
        this.iconBar.setLayoutData( GridDataBuilder.create().grab( true, true ).build() );
        this.iconBar.addPaintListener( (PaintEvent e) -> {
            if ( !collapsed ) {
                SwtUtils.drawBorder( e.gc, this.iconBar,
                        Theme.getColor( "smooth-border", Display.getDefault().getSystemColor( SWT.COLOR_GRAY ) ),
                        false, false, false, true );
            }
        } );
    }

    private Composite createToggleStrip() {
        // The strip gets isCollapsed as a supplier, so it reads the current state instead of a
        // copy.
        Composite composite = new ToggleStrip( this.sidebarContainer, this::isCollapsed, SWT.NONE );
        composite.setLayout( GridLayoutBuilder.create().spacing( 0, 0 ).padding( 1, 0, 1, 1 ).build() );
        composite.setLayoutData( GridDataBuilder.create()
                .grab( false, true )
                .sizeHint( PlatformUtils.isLinux() ? 36 : 28, SWT.DEFAULT )
                .build() );
        return composite;
    }

    private void createSidebarContainer() {
        this.sidebarContainer = new Composite( this, SWT.NONE );
        this.sidebarContainer.setLayout( GridLayoutBuilder.create().margin( 1, 1 ).spacing( 0, 0 ).numColumns( 2 ).build() );
        this.sidebarContainer.setLayoutData( GridDataBuilder.create().grab( true, true ).build() );
        // The border is painted only while expanded; while collapsed the container is drawn
        // without it.
        this.sidebarContainer.addPaintListener( (PaintEvent e) -> {
            if ( !collapsed ) {
                SwtUtils.drawBorder( e.gc, this.sidebarContainer,
                        Theme.getColor( "smooth-border", Display.getDefault().getSystemColor( SWT.COLOR_GRAY ) ),
                        true, true, false, true );
            }
        } );
    }

    /**
     * This always makes the resources tab visible and calls openResources when no resources pane
     * exists yet. When the app is opened,
     * the pane is shown if team sharing is on, or hidden if it was visible and the flag is off. On
     * other calls the pane is only ever shown, and only when both the flag and the AI settings are
     * enabled.
     */
    public void applyTeamSharing( boolean appOpened ) {
        boolean enabled = FeatureFlag.TEAM_SHARING.isEnabled();
        // Example for an opening call: flag off and pane visible hides the pane; flag off and pane
        // hidden leaves it unchanged; flag on shows it.
        resourcesTab.setVisible( true );
        if ( SwtUtils.isNullOrDisposed( this.resourcesTree ) ) {
            this.openResources();
        }
        if ( !SwtUtils.isNullOrDisposed( this.resourcesTree ) ) {
            boolean visible = this.resourcesTree.getVisible();
            if ( appOpened ) {
                if ( visible && !enabled ) {
                    hidePanel( this.resourcesTree );
                } else if ( enabled ) {
                    showPanel( this.resourcesTree );
                }
            } else {
                if ( enabled && AiSettingsChecker.getInstance().isEnabled() ) {
                    showPanel( this.resourcesTree );
                }
            }
        }
    }

    public Composite getIconBar() {
        return this.iconBar;
    }

    public void openOperations() {
        // When the window is not idle or the sash is gone, nothing is created and operationsPanel
        // keeps its old value, which may be null.
        if ( !appWindow.isIdle() || sashForm.isDisposed() ) {
            return;
        }
        operationsTab.setVisible( true );
        ((GridData) operationsTab.getLayoutData()).exclude = false;
        // Each call that passes the check adds a new host as a child of detailHost and points the
        // field at it.
        operationsPanel = new ResourcePaneHost( detailHost, SWT.NONE, appWindow );
        sashForm.layout( true, true );
    }

    /**
     * Closes any separate window holding the operations content, removes the tab from the strip,
     * then opens an "Operations" tab in the main tab folder. That tab's panel is built by
     * PanelFactory using the current split weights.
     */
    void detachOperations() {
        // Close the window hosting the operations panel, if any
        Composite parent = operationsPanel.getContentArea().getParent();
        if ( parent instanceof DetachedPanel ) {
            ((DetachedPanel) parent).getWindow().close();
        }
        operationsTab.setVisible( false );
        ((GridData) operationsTab.getLayoutData()).exclude = true;

        DTabFolder folder = appWindow.getTabFolder().addFolder();
        TabItem tab = appWindow.getTabFolder().addTab( folder, false );
        tab.setShowClose( true );
        tab.setText( "Operations" );
        tab.setControl( PanelFactory.create( folder, appWindow, getSplitWeights(), false ) );
        folder.setSelection( tab );
        tab.getTabControl().layout();
        WindowOpener.applyCloseSettings( appWindow, this.getShell() );
        this.layout( true, true );
        appWindow.updateLayout();
    }

    public ResourcePaneHost getOperationsPanel() {
        return operationsPanel;
    }

    public OperationsTree getOperationsTree() {
        return operationsPanel.getOperationsTree();
    }

    public OperationsDetails getOperationsDetails() {
        return operationsPanel.getOperationsDetails();
    }

    public Optional getOperationsSelection() {
        return operationsPanel.getOperationsSelection();
    }

    public Optional getOperationsTarget() {
        return operationsPanel.getOperationsTarget();
    }

    public List<Integer> getSplitWeights() {
        // Boxes the sash's int weights into a list, for example [70, 30].
        return Arrays.stream( sashForm.getWeights() ).boxed().collect( Collectors.toList() );
    }

    private void applySplitWeights( int[] weights ) {
        // Invalid weights fall back to [70, 30]; for example [0, 100] or a three-element array are
        // replaced.
        sashForm.setWeights( SidebarSplitWeights.validWeightsOrDefault( weights ) );
    }

    public boolean isCollapsed() {
        return collapsed;
    }

    public void toggleCollapsed() {
        if ( collapsed ) {
            expandSidebar();
        } else {
            collapseSidebar();
        }
    }

    public void expandSidebar() {
        setExpanded( true );
    }

    public void collapseSidebar() {
        setExpanded( false );
    }

    private void setExpanded( boolean expand ) {
        // An expanded sidebar shows the PrevPage icon and the collapse tooltip; a collapsed one
        // shows NextPage and the expand tooltip.
        collapseButton.setImage( IconRegistry.getImage( expand ? IconKey.PrevPage : IconKey.NextPage ) );
        collapseButton.setToolTipText( expand ? "Collapse sidebar" : "Expand sidebar" );

        sashForm.setVisible( expand );
        ((GridData) sashForm.getLayoutData()).exclude = !sashForm.getVisible();
        if ( !expand ) {
            // Only collapsing lays out at once; when expanding, the redraw below also lays out
            // through the overridden redraw.
            this.layout( true, true );
        }
        collapsed = !expand;
        if ( expand ) {
            appWindow.expandConnections();
        } else {
            appWindow.collapseConnections();
        }
        redraw();
        appWindow.updateLayout();
    }

    public void togglePanel( SidebarSection panel ) {
        if ( panel.isVisible() ) {
            hidePanel( panel );
        } else {
            showPanel( panel );
        }
    }

    public void hideOperationsPanel() {
        hidePanel( operationsPanel );
    }

    /**
     * Hides only the given pane. detailHost itself is hidden when no other child is still visible.
     * For example, hiding resources while operations is visible leaves detailHost shown.
     */
    void hidePanel( SidebarSection panel ) {
        if ( !appWindow.isIdle() ) {
            return;
        }
        if ( SwtUtils.isNullOrDisposed( this.sashForm ) ) {
            return;
        }

        boolean hiddenAll = true;
        for ( Control children : detailHost.getChildren() ) {
            if ( children.equals( panel ) ) {
                children.setVisible( false );
                ((GridData) children.getLayoutData()).exclude = true;
            } else if ( children.getVisible() ) {
                hiddenAll = false;
            }
        }
        if ( hiddenAll ) {
            detailHost.setVisible( false );
        }

        // The operations tab is made visible on every hide, whichever pane was hidden.
        operationsTab.setVisible( true );

        // Maximizing contentArea gives the whole sash to the top side, whatever children are still
        // visible below.
        sashForm.setMaximizedControl( this.contentArea );
        sashForm.layout( true, true );
        if ( SwtUtils.isNullOrDisposed( this.sidebarContainer ) ) {
            return;
        }
        redraw();
        appWindow.updateLayout();
    }

    public void disableOperations() {
        // Removes the tab from layout and hides the pane, but keeps operationsPanel so later calls
        // still reach it.
        operationsTab.setVisible( false );
        ((GridData) operationsTab.getLayoutData()).exclude = true;
        operationsPanel.setVisible( false );
        redraw();
    }

    public void detachOperationsPanel() {
        detachPanel( false );
    }

    public void detachPanel( boolean alwaysDetach ) {
        if ( !appWindow.isIdle() ) {
            return;
        }
        if ( SwtUtils.isNullOrDisposed( this.sashForm ) ) {
            return;
        }
        // Returns when alwaysDetach is false and the operations content is already detached; in
        // that case nothing changes.
        if ( shouldDetach( alwaysDetach ) ) {
            return;
        }

        if ( alwaysDetach ) {
            // With alwaysDetach, the details control is moved back under the panel's content area
            // before the panel is shown.
            operationsPanel.getOperationsDetails().setParent( operationsPanel.getContentArea() );
        }
        operationsTab.setVisible( true );
        ((GridData) operationsTab.getLayoutData()).exclude = false;
        showPanel( operationsPanel );
    }

    private boolean shouldDetach( boolean alwaysDetach ) {
        return !alwaysDetach && isOperationsDetached();
    }

    /**
     * Makes the given pane the only visible, included child of detailHost. For example, showing
     * operations hides and excludes resources.
     */
    void showPanel( SidebarSection panel ) {
        if ( !appWindow.isIdle() ) {
            return;
        }
        if ( SwtUtils.isNullOrDisposed( this.sashForm ) ) {
            return;
        }

        detailHost.setVisible( true );
        for ( Control children : detailHost.getChildren() ) {
            boolean selected = children.equals( panel );
            children.setVisible( selected );
            ((GridData) children.getLayoutData()).exclude = !selected;
        }

        // Clearing the maximized control brings back the split, which then takes the pane's stored
        // sizes.
        sashForm.setMaximizedControl( null );
        applySplitWeights( panel.getSizes() );
        sashForm.layout( true, true );
        // After every show, the panel's own operations view is set to not visible.
        setOperationsVisible( false );
        redraw();

        appWindow.updateLayout();
    }

    public DetailsSash getDetailSplitter() {
        return sashForm;
    }

    public void setOperationsVisible( boolean visible ) {
        operationsPanel.setOperationsVisible( visible );
    }

    public boolean isOperationsDetached() {
        return operationsPanel.isOperationsDetached();
    }

    public boolean isOperationsHidden() {
        return !operationsPanel.isVisible();
    }

    public HelpTarget getAiHelperWindow() {
        return aiHelper != null ? aiHelper.getPanel() : null;
    }

    public ContentPanelController getAiHelperController() {
        return aiHelper != null ? aiHelper : null;
    }

    public OpenConnectionsTreeView getTreeView() {
        return editorPanel;
    }

    public void openResources() {
        // Same guard as openOperations: when it fails, resourcesTree keeps its previous value.
        if ( !appWindow.isIdle() || sashForm.isDisposed() ) {
            return;
        }
        resourcesTree = new MyResourcesPane( detailHost, SWT.NONE, appWindow );
        sashForm.layout( true, true );
    }

    @Override
    public void redraw() {
        // Every redraw also refreshes each tab's state and relays out the whole view.
        super.redraw();
        layoutTabHeaders();
        layout( true, true );
    }

    private void layoutTabHeaders() {
        // Casts each child of both containers to SidebarItemBase, so only such items may be added
        // to them.
        for ( Control control : iconBar.getChildren() ) {
            ((SidebarItemBase) control).refreshState();
        }
        for ( Control control : tabsContainer.getChildren() ) {
            ((SidebarItemBase) control).refreshState();
        }
        collapseButton.refreshState();
    }

    /**
     * Set while new weights are applied, because setting weights resizes detailHost and would
     * otherwise re-enter onSashEvent.
     */
    private boolean resizing = false;

    private void onSashEvent( Event event ) {
        // Resize events that arrive before the application window exists or is ready are ignored.
        if ( AppWindow.getInstance() == null || !AppWindow.getInstance().isReady() ) {
            return;
        }
        if ( resizing ) {
            return;
        }
        if ( sash == null ) {
            for ( Control child : sashForm.getChildren() ) {
                if ( child instanceof Sash ) {
                    Sash sash = (Sash) child;
                    this.sash = sash;
                    // After a drag on the sash ends, the sash lays out again.
                    this.sash.addListener( SWT.MouseUp, e -> sashForm.layout( true, true ) );
                    break;
                }
            }
        }
        // Room the bottom side needs: the tabs host, collapse button and operations header heights
        // plus 15 scaled pixels. Example: 60 + 28 + 24 + 15 = 127. With a sash height of 500 and
        // detailHost only 100 high, 127 * 100 / 500 = 25, giving weights [75, 25].
        int reserved = tabsContainer.getClientArea().height
                + collapseButton.getClientArea().height
                + operationsPanel.getHeaderHeight() + SwtUtils.scale( 15 );
        int height = sashForm.getClientArea().height;
        // No change is made when detailHost is already at least as tall as the reserved height, or
        // when the sash height is not positive.
        SidebarSplitWeights.computeWeights( detailHost.getSize().y, reserved, height ).ifPresent( w -> {
            resizing = true;
            try {
                applySplitWeights( w );
            } finally {
                resizing = false;
            }
        } );

        // Deferred through runLater; when it runs, each visible SidebarSection in detailHost
        // stores the sash weights current at that moment, which showPanel applies again later.
        SwtUtils.runLater( detailHost, () -> {
            for ( Control child : detailHost.getChildren() ) {
                if ( child instanceof SidebarSection ) {
                    SidebarSection panel = (SidebarSection) child;
                    if ( panel.isVisible() ) {
                        panel.setSizes( sashForm.getWeights() );
                    }
                }
            }
        });
    }

    public boolean isSuppressTabClick() {
        return suppressTabClick;
    }

    public void setSuppressTabClick( boolean suppressTabClick ) {
        this.suppressTabClick = suppressTabClick;
    }

    public ActionFacade getSidebarState() {
        // Returns the ActionFacade built in the constructor for this window.
        return actionFacade;
    }

    /** The background operations shown in the operations panel (the task bar). */
    public JobRunner getTaskProgress() {
        return taskProgress;
    }

    /** The jobs handed over to the operations panel, running or done. */
    public JobQueue getOperationLog() {
        return operationLog;
    }

    /** Tells the user what a tool needs; the origin names the menu or toolbar that asked. */
    public ConnectionsView getNotifier() {
        // Returns this view itself; notices are shown through showNotice.
        return this;
    }

    public void showNotice( String origin ) {
        // Shows the same fixed dialog whatever the origin, then moves the focus to the connection
        // tree when an editor panel exists.
        MessageDialogs.showInfo( getShell(), "Open Collection",
                "Please select a collection or view in the connection tree in the left-hand pane." );
        if ( editorPanel != null ) {
            editorPanel.getTreeViewer().getControl().setFocus();
        }
    }

    /** Lays the sidebar and the tab area out again. */
    public void relayout() {
        layout( true, true );
        appWindow.updateLayout();
    }

    public void updateLayout() {
        // Does the same work as relayout.
        relayout();
    }

    /** Redraws the sidebar's tabs and panels. */
    public void refreshLayout() {
        redraw();
        appWindow.updateLayout();
    }

    /** The tab area takes the whole window, or gives the sidebar its place back. */
    public void toggleMaximized() {
        toggleCollapsed();
    }

    /** Whether the resources pane sits in the sidebar of the main window (not popped out). */
    public boolean isStacked() {
        // Also true when no resources pane exists or it has been disposed.
        return SwtUtils.isNullOrDisposed( resourcesTree ) || resourcesTree.getShell() == getShell();
    }

    /** The version of the sidebar layout the user last had; 0 when none was saved. */
    public int getLayoutVersion() {
        Object version = AiSettingsChecker.getInstance().getValue( LAYOUT_VERSION_KEY );
        // A missing or non-numeric stored value reads as 0.
        return version instanceof Number ? ((Number) version).intValue() : 0;
    }

    public boolean hasSavedLayout() {
        // True for any stored value, including a non-numeric one, for which getLayoutVersion still
        // returns 0.
        return AiSettingsChecker.getInstance().getValue( LAYOUT_VERSION_KEY ) != null;
    }

    /** Remembers that the user has this version of the layout. */
    public void saveLayout() {
        // Stores the version reported by ApplicationRunner, then persists the settings.
        AiSettingsChecker.getInstance().putValue( LAYOUT_VERSION_KEY, ApplicationRunner.getLayoutVersion() );
        AiSettingsChecker.getInstance().save();
    }

    /** Back to the default layout: the sidebar expanded, the panels closed, then saved. */
    public void resetLayout() {
        if ( collapsed ) {
            expandSidebar();
        }
        if ( !SwtUtils.isNullOrDisposed( resourcesTree ) ) {
            // hidePanel returns early while the window is not idle, so the panes can stay open
            // even though the layout is saved afterwards.
            hidePanel( resourcesTree );
        }
        if ( operationsPanel != null ) {
            hideOperationsPanel();
        }
        saveLayout();
    }
}
