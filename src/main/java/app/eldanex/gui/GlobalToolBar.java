/*
 * Builds and manages one global toolbar for the application window, with all of its state held in
 * static fields. init loads the icon and visibility preferences, creates a themed container under
 * the shell, and takes either the shell's native toolbar or a new one made inside the container.
 * It then fills the toolbar with items and applies the saved visibility. populate is the central
 * step: it resets itemActions and actionItems and adds tool items and separators in a fixed order,
 * unless the enterprise controller builds the bar instead. Icon-size, label and license changes go
 * through rebuild, which disposes the items before calling populate again, so tooltips and menus
 * read maps that match the latest build.
 */
package app.eldanex.gui;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.lang3.reflect.FieldUtils;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

import t3.common.license.LicenseEntry;
import t3.common.license.ui.dialogs.WantMoreDialog;
import t3.eldanex.gui.resources.ConnectionsView;
import t3.tasks.ui.TaskType;
import app.utils.Edition;
import app.utils.Feature;
import app.utils.FeatureFlag;
import app.utils.PermissionChecker;
import app.utils.PlatformUtils;
import app.utils.ToolId;
import t3.utils.keys.KeyBindings;
import t3.utils.actions.MenuAction;
import app.utils.connman.ColorPreferenceStore;
import app.utils.connman.ConnectionSettings;
import t3.utils.feedback.FeedbackLinks;
import t3.utils.gui.ActionMenuItem;
import t3.utils.gui.ColorUtils;
import t3.utils.gui.ImageUtils;
import t3.utils.gui.icons.IconKey;
import t3.utils.gui.icons.IconRegistry;
import t3.utils.gui.dialogs.notifications.MessageSeverity;
import t3.utils.gui.panels.NotificationStyle;
import t3.utils.gui.theming.Theme;
import t3.utils.gui.theming.ThemeSettings;
import t3.utils.settings.AiSettingsChecker;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.GridLayoutBuilder;
import t3.utils.swt.SwtUtils;
import t3.utils.swt.ToolBarFinder;

public class GlobalToolBar {

	private static final boolean IS_WINDOWS = PlatformUtils.isWindows();
	private static final boolean IS_LINUX = PlatformUtils.isLinux();
	private static final boolean IS_MAC = PlatformUtils.isMac();
	/**
	 * True on the three named macOS releases; in that case createToolBar skips the shell's native
	 * toolbar, and separators and container margins use their own sizes.
	 */
	private static final boolean IS_MAC_NEW = PlatformUtils.isMacOsMonterey() || PlatformUtils.isMacOsVentura() || PlatformUtils.isMacOsSonoma();

	/**
	 * Extra pixels added below an item's height when positionMenu drops a menu under it; 0 on
	 * Windows and 4 elsewhere.
	 */
	public static final int MENU_Y_OFFSET = IS_WINDOWS ? 0 : 4;
	/**
	 * createSeparator passes this as the width to SwtUtils.addSeparator on Windows and on Linux
	 * with icons off.
	 */
	private static final int ICON_SIZE = 8; // separator width
	private static final String SUPPORT_CHAT_TEXT = "Support Chat";
	/**
	 * Target width used by addSeparator_ensure; newer macOS overrides it with 25.
	 */
	private static final int SEPARATOR_WIDTH = IS_WINDOWS ? 25 : 10;
	/**
	 * Set first by init; most other methods dereference it.
	 */
	static AppWindow appWindow;
	/**
	 * Either the shell's native toolbar or one created in the container; a Linux rebuild replaces
	 * the instance, so read the field each time rather than keep a reference.
	 */
	static ToolBar toolBar;
	private static Composite toolBarContainer;
	/**
	 * License snapshot taken by populate; onStateChange compares the current license against it to
	 * decide whether to rebuild.
	 */
	private static LicenseEntry activeConnection;

	/**
	 * Set when applyHidingForMac disposes the items on older macOS, so that showing the toolbar
	 * again knows it must repopulate.
	 */
	private static boolean hiddenForMac;

	/**
	 * The toolbar's own "view" field value, saved by swapShellView and written back on show or on
	 * shell close.
	 */
	private static Object savedView;
	static InfoPopup tooltipPopup;
	/**
	 * Maps every item built by populate to its ToolbarItem, including drop-down items; tooltipText
	 * looks items up here, and populate replaces the map on each build.
	 */
	static Map<ToolItem, ToolbarItem> itemActions;
	/**
	 * Reverse lookup from ToolId to item, filled only by addAction, so drop-down items such as
	 * Connect are absent; populate clears it.
	 */
	static Map<ToolId, ToolItem> actionItems = new HashMap<>();

	/**
	 * Passed as the source identifier when the toolbar opens an editor or viewer.
	 */
	static final String GLOBAL_TOOLBAR_ID = "globalToolbar";

	/**
	 * Order matters: preferences must be loaded before createToolBar because populate reads the
	 * icon settings, and applyVisibility needs the toolbar to exist. The license listener is
	 * registered last, after populate has set activeConnection.
	 */
	public static void init(AppWindow appWindow) {
		GlobalToolBar.appWindow = appWindow;
		boolean showToolBar = loadPreferences();
		createContainer();
		createToolBar();
		applyVisibility(showToolBar);
		PermissionChecker.getChangeNotifier().addListener(GlobalToolBar::onStateChange);
	}

	/**
	 * Creates a GridLayout container to host global ToolBar.
	 *
	 */
	private static void createContainer() {
		toolBarContainer = new ThemedComposite(AppWindow.getShell(), SWT.NONE);
		toolBarContainer.setLayoutData(GridDataBuilder.create().align(4, 4).span(1, 1).grab(true, false).build());
		// Zero margins here; setContainerLayout replaces them when the toolbar is hosted in the
		// container.
		toolBarContainer.setLayout(GridLayoutBuilder.create().margins(0, 0, 0, 0).build());
	}

	/**
	 * Uses the shell's native ToolBar where there is one, otherwise creates
	 * a ToolBar inside the container.
	 *
	 */
	private static void createToolBar() {
		// On newer macOS the native toolbar is not queried, so unless toolBar was already set, the
		// container branch below runs.
		if (!IS_MAC_NEW) {
			toolBar = AppWindow.getShell().getToolBar();
		}
		// Container branch: margins, a border painter and a fresh toolbar. Native branch:
		// dark-theme arrows, shell listeners and the view menu attached directly to it.
		if (null == toolBar) {
			setContainerLayout();
			installBorderPainter();
			recreateToolBar();
		} else {
			toolBar.setForeground(ColorUtils.getForegroundColor());
			installDropdownPainter();
			toolBar.setLayoutData(GridDataBuilder.create().align(4, 4).span(1, 1).grab(true, false).build());
			installShellListeners();
			attachViewMenu(toolBar);
		}
		// Both branches end here; the tracker and mouse listener need the toolbar to exist, and
		// populate must come last.
		toolBar.addMouseTrackListener(new ToolBarTooltipTracker());
		installMouseListener();
		populate(toolBar);
	}

	/**
	 * Paints the container border on Windows and newer macOS versions, in the
	 * background color while the ToolBar is hidden.
	 * 
	 */
	private static void installBorderPainter() {
		toolBarContainer.addPaintListener((PaintEvent event) -> {
			// On other platforms this listener draws nothing. The "smooth-border" theme color
			// falls back to RGB 203,202,203.
			if (IS_WINDOWS || IS_MAC_NEW) {
				Color color = Theme.getColor("smooth-border",ColorUtils.getColor(203, 202, 203));
				SwtUtils.drawBorder(event.gc, toolBarContainer, 
						toolBar.isVisible() ? color : toolBarContainer.getBackground(),
						false, true, false, false);
			}
		});
	}

	/**
	 * Defines the global ToolBar container layout in context and also as needed, depending on
	 * the platform.
	 */
	private static void setContainerLayout() {
		// Newer macOS gets larger margins; other platforms keep the first two margins at 0 and set
		// the last two to 4.
		if (IS_MAC_NEW) {
			toolBarContainer.setLayout(GridLayoutBuilder.create().margins(10, 1, 8, 8).build());
		} else {
			toolBarContainer.setLayout(GridLayoutBuilder.create().margins(0, 0, 4, 4).build());
		}
	}

	/**
	 * Paints dropdown arrows for each item that has a dropdown menu when
	 * running with a dark theme.
	 *
	 */
	private static void installDropdownPainter() {
		toolBar.addPaintListener((PaintEvent event) -> {
			// Only dark themes get this custom arrow. The x position is the item's right edge
			// minus the image width minus a scaled 5; for example, an item at x=100 with width 40
			// and a 9-pixel image gives 100+40-9-5=126 at unit scale. The image is drawn into a
			// 9x6 area.
			if (ThemeSettings.INSTANCE.isDarkTheme()) {
				for (ToolItem item : toolBar.getItems()) {
					Rectangle itemBounds = item.getBounds();
					int style = item.getStyle();
					if ((style & SWT.DROP_DOWN) != 0) {
						Image img = ImageUtils.getImage("t3/utils/Icons8/dark/Dropdown-arrow.png");
						Rectangle imgBounds = img.getBounds();
						event.gc.drawImage(img, imgBounds.x, imgBounds.y, imgBounds.width, imgBounds.height,
								itemBounds.x + itemBounds.width
										- imgBounds.width - SwtUtils.scaleWidth(5),
								(toolBar.getBounds().height / 2)
										- imgBounds.height
										+ SwtUtils.scaleHeight(PlatformUtils.isMacCatalinaOrEarlier() ? 2 : 1),
								9, 6);
					}
				}
			}
		});
	}

	/**
	 * Redraws the native ToolBar when the shell is resized and restores its saved
	 * view when the shell is closed.
	 *
	 */
	private static void installShellListeners() {
		// Redraws so the painted dropdown arrows follow the new item bounds.
		AppWindow.getShell().addListener(SWT.Resize, event -> toolBar.redraw());

		// Puts back the view saved by swapShellView, so the toolbar holds its own view again when
		// the shell is torn down. The catch leaves the field unchanged if it cannot be written.
		AppWindow.getShell().addListener(SWT.Close, event -> {
			if (savedView != null) {
				try {
					FieldUtils.writeField(toolBar, "view", savedView);
				} catch (Exception ignored) {
					// Swallow inability to find toolbar's "view" field
				}
			}
		});
	}

	/**
	 * Installs the mouse listener of the tool bar.
	 *
	 */
	private static void installMouseListener() {
		toolBar.addMouseListener(new ToolBarMouseListener());
	}

	/**
	 * Creates the ToolBar inside the container, in the compact style
	 * for the Robo and enterprise toolbars.
	 */
	private static void recreateToolBar() {
		// Nothing to host the toolbar in before createContainer has run.
		if (toolBarContainer == null) {
			return;
		}
		toolBarContainer.layout(true, true);
		// Robo and enterprise builds get the compact style and no view menu; attachViewMenu would
		// return early for these flags in any case.
		if (FeatureFlag.ROBO.isEnabled() || FeatureFlag.ENTERPRISE_GLOBAL_TOOLBAR.isEnabled()) {
			toolBar = (ToolBar) ToolBarFinder.COMPACT.create(toolBarContainer);
		}
		else {
			toolBar = (ToolBar) ToolBarFinder.STANDARD.create(toolBarContainer);
			attachViewMenu(toolBar);
		}
		toolBar.setLayoutData(GridDataBuilder.create().align(4, 4).grab(true, true).build());
		// The background is copied so the bar blends with the themed container.
		toolBar.setBackground(toolBarContainer.getBackground());
	}


	private static void setItemText(ToolItem item, String text) {
		if (IS_LINUX && IconSettings.isNoIcons()) {
			item.setText(new String(new char[] {} ) + text + new String(new char[] {}));
		}
		else {
			item.setText(text);
		}
	}

	/**
	 * Returns early while the toolbar is missing or the window is closing. A rebuild happens when
	 * the snapshot or the current license is FREE or limited, or when their editions differ; so
	 * two FREE licenses still rebuild, while two identical unlimited non-FREE licenses do not.
	 */
	public static void onStateChange() {
		if (SwtUtils.isNullOrDisposed(toolBar) || appWindow.isClosing()) {
			return;
		}
		boolean needRebuild = false;
		if (activeConnection.getEdition() == Edition.FREE || PermissionChecker.getLicense().getEdition() == Edition.FREE) {
			needRebuild = true;
		}
		if (activeConnection.isLimited() || PermissionChecker.getLicense().isLimited()) {
			needRebuild = true;
		}
		if (activeConnection.getEdition() != PermissionChecker.getLicense().getEdition()) {
			needRebuild = true;
		}

		if (needRebuild) {
			rebuild();
		}
	}

	/**
	 * Items are disposed first, then the remaining child controls such as separator controls; the
	 * toolbar widget itself survives.
	 */
	public static void disposeChildren(ToolBar toolBar) {
		for (ToolItem toolBarItem : toolBar.getItems()) {
			toolBarItem.dispose();
		}
		for (Control control : toolBar.getChildren()) {
			control.dispose();
		}
	}

	/**
	 * On Linux the whole toolbar widget is disposed and recreated, and its height is reset from
	 * the icon row height; other platforms reuse the widget. After populate, the parent, the
	 * shell, the index manager and the window are laid out in turn.
	 */
	private static void rebuild() {
		// Disable redraw to avoid flicker
		toolBar.getParent().setRedraw(false);
		disposeChildren(toolBar);
		if (IS_LINUX) {
			toolBar.dispose();
			recreateToolBar();
			resizeToolBar(toolBar);
		}
		populate(toolBar);
		// Enable redraw for all controls
		toolBar.getParent().setRedraw(true);
		toolBar.getParent().layout(true, true);
		toolBar.getParent().redraw();
		AppWindow.getShell().layout(true, true);
		if (appWindow.getIndexManager() != null) {
			appWindow.getIndexManager().refresh();
		}
		appWindow.relayout();
	}

	private static void populate(final ToolBar tb) {
		// Snapshot read later by onStateChange.
		activeConnection = PermissionChecker.getLicense();
		itemActions = new HashMap<>();
		actionItems.clear();

		// Enterprise without Robo hands the whole build to the controller; a Robo build uses the
		// built-in list even when the enterprise flag is set.
		if (FeatureFlag.ENTERPRISE_GLOBAL_TOOLBAR.isEnabled() && !FeatureFlag.ROBO.isEnabled()) {
			new GlobalToolBarController(tb).buildToolBar();
		}
		else {
			addConnectItem(
					tb, 
					loadIcon(FeatureFlag.ROBO.isEnabled()
							? IconKey.CreateNewConnection
							: IconKey.GlobalToolBarConnect));
			// Older macOS gets a plain extra separator right after Connect.
			if (IS_MAC && !IS_MAC_NEW) {
				new ToolItem(tb, SWT.SEPARATOR);
			}
			// addSeparator adds a separator only when the last item is not one, and on some
			// platforms adds none at all; addSeparator_ensure always leaves a separator of the
			// target width.
			addSeparator_ensure(tb);
			addCollectionItems(tb);
			addQueryItems(tb);
			addActionItem(
					tb,
					new ToolbarItem(
							ToolId.QUERY_PROFILER,
							Feature.QUERY_PROFILER,
							IconKey.GlobalToolBarQueryProfiler,
							() -> appWindow.openQueryProfiler()));
			// On Windows this adds an 8-wide separator that the next call widens to 25.
			addSeparator(tb);
			addSeparator_ensure(tb);
			addCompareItems(tb);
			addSeparator_ensure(tb);
			addActionItem(
					tb,
					new ToolbarItem(
							ToolId.TASKS,
							Feature.TASKS,
							IconKey.GlobalToolBarTasks,
							() -> appWindow.openTasks()));
			addSeparator(tb);
			addExportImportItems(tb);
			addActionItem(
					tb,
					new ToolbarItem(
							ToolId.DATAMASKING,
							Feature.DATA_MASKING,
							IconKey.GlobalToolBarDataMasking,
							() -> appWindow.openTask(TaskType.DATA_MASKING)));
			addSeparator(tb);
			addSqlMigrationItem(tb);
			addUserItems(tb);
			// Feedback or Help appears only outside Robo, and Want More only in Robo.
			if (!FeatureFlag.ROBO.isEnabled()) {
				addSeparator_ensure(tb);
				addFeedbackItem(tb);
			}
			if (FeatureFlag.ROBO.isEnabled()) {
				addSeparator(tb);
				addActionItem(
						tb,
						new ToolbarItem(
								ToolId.WANT_MORE,
								null,
								IconKey.GlobalToolBarWantMore,
								() -> new WantMoreDialog(tb.getShell()).open()));
			}
		}
	}

	/**
	 * Users goes through the plain label path, while Roles passes decorate true, so its label goes
	 * through setItemText.
	 */
	private static void addUserItems(ToolBar tb) {
		addActionItem(
				tb,
				new ToolbarItem(
						ToolId.USERS,
						Feature.USERS_TAB,
						IconKey.GlobalToolBarUsers,
						() -> appWindow.openUserManagement()));
		addAction(
				tb,
				new ToolbarItem(
						ToolId.ROLES,
						Feature.ROLES_TAB,
						IconKey.GlobalToolBarRoles,
						() -> appWindow.openRoleManagement()), true);
	}

	private static void addCompareItems(final ToolBar tb) {
		addActionItem(
				tb,
				new ToolbarItem(
						ToolId.COMPARE,
						Feature.COMPARE_AND_SYNC,
						IconKey.GlobalToolBarDCS,
						() -> appWindow.getToolLauncher().openCompareAndSync()));
		addSeparator(tb);
		addActionItem(
				tb,
				new ToolbarItem(
						ToolId.SCHEMA,
						Feature.SCHEMA_EXPLORER,
						IconKey.GlobalToolBarSchema,
						() -> appWindow.getToolLauncher().openSchemaExplorer()));
		addSeparator(tb);
		addActionItem(
				tb, 
				new ToolbarItem(
						ToolId.RESCHEMA,
						Feature.RESCHEMA,
						IconKey.GlobalToolBarReschema,
						() -> appWindow.openTask(TaskType.RESCHEMA)));
	}

	private static void addQueryItems(final ToolBar tb) {
		addActionItem(
				tb,
				new ToolbarItem(
						ToolId.SQL,
						Feature.SQL_QUERY,
						IconKey.GlobalToolBarSQL,
						() -> appWindow.openSqlQuery(GLOBAL_TOOLBAR_ID)));
		addSeparator(tb);
		addActionItem(
				tb,
				new ToolbarItem(
						ToolId.AGGREGATE,
						Feature.AGGREGATION_EDITOR,
						IconKey.GlobalToolBarAggregation,
						() -> appWindow.openAggregationEditor(GLOBAL_TOOLBAR_ID)));
		addSeparator(tb);
	}

	private static void addCollectionItems(final ToolBar tb) {
		addActionItem(
				tb, 
				new ToolbarItem(
						ToolId.COLLECTION,
						Feature.COLLECTION_TAB,
						IconKey.GlobalToolBarCollection,
						() -> appWindow.openCollectionViewer(GLOBAL_TOOLBAR_ID)));
		addSeparator(tb);
		addActionItem(
				tb,
				new ToolbarItem(
						ToolId.INTELLISHELL,
						Feature.INTELLISHELL,
						FeatureFlag.ROBO.isEnabled() ? IconKey.IntelliShell : IconKey.GlobalToolBarIntelliShell,
						() -> appWindow.openIntelliShell(GLOBAL_TOOLBAR_ID)));
		addSeparator(tb);
	}

	/**
	 * Export and Import carry no feature, so permissions never hide them; their labels use the
	 * decorated path.
	 */
	private static void addExportImportItems(final ToolBar tb) {
		addAction(
				tb,
				new ToolbarItem(
						ToolId.EXPORT,
						null,
						FeatureFlag.ROBO.isEnabled() ? IconKey.RoboGlobalToolBarExport : IconKey.GlobalToolBarExport,
						() -> appWindow.openExport()), true);
		addSeparator(tb);
		addAction(
				tb,
				new ToolbarItem(
						ToolId.IMPORT,
						null,
						FeatureFlag.ROBO.isEnabled() ? IconKey.RoboGlobalToolBarImport : IconKey.GlobalToolBarImport,
						() -> appWindow.openImport()), true);
		addSeparator(tb);
	}

	// decorate makes text dependent on icon settings
	static ToolItem addItem(ToolBar tb, int flags, String text, boolean decorate) {
		ToolItem toolItem = new ToolItem(tb, flags);
		if (IconSettings.showIcons) {
			if (decorate) {
				setItemText(toolItem, text);
			}
			else {
				toolItem.setText(text);
			}
		}
		return toolItem;
	}

	private static ToolItem addItemWithoutSelection(ToolBar tb, int flags, String text) {
		return addItem(tb, flags, text, false);
	}

	/**
	 * A drop-down item with a null action; ConnectSelectionListener handles clicks. It goes into
	 * itemActions for its tooltip but not into actionItems.
	 */
	static ToolItem addConnectItem(ToolBar tb, Image icon) {
		final ToolItem toolItem = addItemWithoutSelection(tb, SWT.DROP_DOWN, ToolId.CONNECT.getName());
		toolItem.setImage(icon);
		itemActions.put(toolItem, new ToolbarItem(ToolId.CONNECT, null, IconKey.GlobalToolBarConnect, null));
		toolItem.addSelectionListener(new ConnectSelectionListener(toolItem));
		return toolItem;
	}

	/**
	 * A new popup menu is built on each call. Null entries are dropped, and an empty list yields
	 * one disabled placeholder item. Connections with a default color get a 16x16 swatch; others
	 * reserve the image space so the labels line up. A quick-connect shortcut is bound when
	 * present.
	 */
	static void showRecentConnections(ToolItem toolItem) {
		Menu bookmarksMenu = new Menu(AppWindow.getShell(), SWT.POP_UP);

		List<ConnectionSettings> recentConnections = appWindow
				.getMongoApp().getRecentConnections().stream().filter(Objects::nonNull).collect(
						Collectors.toList());

		if (recentConnections.isEmpty()) {
			ActionMenuItem item = new ActionMenuItem(bookmarksMenu, SWT.PUSH);
			item.setText("No recent connections");
			item.setEnabled(false);
		}
		else {
			for (ConnectionSettings recentConnection : recentConnections) {
				ActionMenuItem bookmarkItem = new ActionMenuItem(bookmarksMenu, SWT.PUSH);
				bookmarkItem.setText(recentConnection.formatName(true));
				Color color = ColorPreferenceStore.forUuid(recentConnection.getId()).getDefaultColor();
				if (color == null) {
					bookmarkItem.reserveImageSpace();
				}
				else {
					bookmarkItem.setImage(ImageUtils.createColorImage(color, 16, 16));
				}
				MenuAction action = recentConnection.getQuickConnectShortcut();
				if (action != null) {
					KeyBindings.bindAccelerator(bookmarkItem, action);
				}
				bookmarkItem.addSelectionListener(new RecentConnectionListener(recentConnection));
			}
		}
		positionMenu(toolBar, toolItem, bookmarksMenu);

		// Note: it is the application's responsibility to release this menu.
		bookmarksMenu.setVisible(true);
	}

	/**
	 * The menu's top-left is the item's left edge at the item's height plus MENU_Y_OFFSET, in
	 * toolbar coordinates converted to display coordinates. For example, an item at x=120 with
	 * height 30 on macOS gives (120, 34) before conversion.
	 */
	private static void positionMenu(ToolBar toolBar, ToolItem toolItem, Menu bookmarksMenu) {
		Rectangle rect = toolItem.getBounds();
		Point pt = toolBar.toDisplay(new Point(rect.x, rect.height + MENU_Y_OFFSET));
		bookmarksMenu.setLocation(pt.x, pt.y);
	}

	/**
	 * The SUPPORT_CHAT flag selects the Help drop-down; otherwise a plain item opens the feedback
	 * URL in the system's default program.
	 */
	private static void addFeedbackItem(ToolBar tb) {
		if (FeatureFlag.SUPPORT_CHAT.isEnabled()) {
			addHelpItem(tb);
		} else {
			addActionItem(
					tb,
					new ToolbarItem(
							ToolId.FEEDBACK,
							null,
							IconKey.GlobalToolBarFeedback,
							() -> Program.launch(FeedbackLinks.getInstance().getFeedbackUrl())));
		}
	}

	private static void addHelpItem(ToolBar tb) {
		final ToolItem toolItem = addItemWithoutSelection(tb, SWT.DROP_DOWN, ToolId.HELP.getName());
		toolItem.setImage(loadIcon(IconKey.GlobalToolBarHelp));
		itemActions.put(toolItem, new ToolbarItem(ToolId.HELP, null, IconKey.GlobalToolBarHelp, null));
		toolItem.addSelectionListener(new HelpSelectionListener(toolItem));
	}

	/**
	 * Does nothing when the window has no layout manager.
	 */
	static void refreshPanel() {
		ConnectionsView  lvp = appWindow.getLayoutManager();
		if (lvp != null) {
			lvp.activateSupportChat();
		}
	}

	/**
	 * Builds a two-item popup, Feedback and Support Chat, each time it is called, and positions it
	 * under the clicked item.
	 */
	static void showSupportMenu(ToolItem toolItem) {
		Menu supportMenu = new Menu(AppWindow.getShell(), SWT.POP_UP);
		ActionMenuItem feedbackItem = new ActionMenuItem(supportMenu, SWT.PUSH);
		feedbackItem.setText(ToolId.FEEDBACK.getName());
		feedbackItem.addSelectionListener(new FeedbackToolbarListener());
		ActionMenuItem supportItem = new ActionMenuItem(supportMenu, SWT.PUSH);
		supportItem.setText(SUPPORT_CHAT_TEXT);
		supportItem.addSelectionListener(new QuitListener());
		positionMenu(toolBar, toolItem, supportMenu);
		SwtUtils.showMenu(supportMenu);
	}

	/**
	 * When the action has a feature that the license does not enable, nothing is added and null is
	 * returned; callers ignore the return value. Otherwise the item is registered in both maps and
	 * wired to run the action.
	 */
	private static ToolItem addAction(ToolBar tb, ToolbarItem action, boolean decorate) {
		if (action.getAppFeature() != null && !PermissionChecker.isFeatureEnabled(action.getAppFeature())) {
			return null; // do not allow this tool if feature not enabled
		}
		ToolItem toolItem = addItem(tb, SWT.PUSH, action.getProvider().getName(), decorate);
		toolItem.setImage(loadIcon(action.getIcon()));
		itemActions.put(toolItem, action);
		actionItems.put(action.getProvider(), toolItem);
		toolItem.addSelectionListener(new ToolbarIconClickListener(action));
		return toolItem;
	}

	static ToolItem addActionItem(ToolBar tb, ToolbarItem action) {
		return addAction(tb, action, false);
	}

	/**
	 * The whole drop-down is left out when SQL migration is not enabled; like Connect, it is
	 * recorded only in itemActions.
	 */
	private static void addSqlMigrationItem(ToolBar tb) {
		if (!PermissionChecker.isFeatureEnabled(Feature.SQL_MIGRATION)) {
			return;
		}
		final ToolItem toolItem = addItemWithoutSelection(tb, SWT.DROP_DOWN, ToolId.SQLMIGRATION.getName());

		toolItem.setImage(loadIcon(IconKey.GlobalToolBarSQLMigration));
		itemActions.put(toolItem, new ToolbarItem(ToolId.SQLMIGRATION, Feature.SQL_MIGRATION, IconKey.GlobalToolBarSQLMigration, null));
		toolItem.addSelectionListener(new SqlMigrationSelectionListener(toolItem, tb));

	}

	/**
	 * Skips an empty bar or one that already ends in a separator, so a feature-gated item that was
	 * left out does not produce two separators in a row. It can also return null from
	 * createSeparator.
	 */
	static ToolItem addSeparator(ToolBar tb) {
		int idx = tb.getItemCount() - 1;
		if (idx != -1 && (tb.getItem(idx).getStyle() & SWT.SEPARATOR) == 0) {
			return createSeparator(tb);
		}
		return null;
	}

	/**
	 * Windows, and Linux with icons off, get an ICON_SIZE-wide separator; newer macOS gets a
	 * 6-wide one. Older macOS, and Linux with icons, get none, and the method returns null. Each
	 * separator control gets the view menu, so right-clicking it works.
	 */
	static ToolItem createSeparator(ToolBar tb) {
		ToolItem separator = null;
		if (IS_WINDOWS ||
				(IS_LINUX && IconSettings.isNoIcons())) {
			separator = SwtUtils.addSeparator(tb, ICON_SIZE, true);
			attachViewMenu(separator.getControl());
		}
		else if (IS_MAC_NEW) {
			separator = SwtUtils.addSeparator(tb, 6, false);
			attachViewMenu(separator.getControl());
		}
		return separator;
	}

	/**
	 * Does nothing on an empty bar. If the last item is not a separator, it appends one of the
	 * target width (25 on newer macOS and Windows, 10 elsewhere); if it is a separator, its width
	 * is adjusted to the target. It adds separators even on platforms where createSeparator adds
	 * none.
	 */
	private static void addSeparator_ensure(ToolBar tb) {
		int lastIdx = tb.getItemCount() - 1;
		if (lastIdx == -1) {
			return;
		}
		ToolItem lastItem = tb.getItem(lastIdx);
		final int seperatorWidth = IS_MAC_NEW ? 25 : SEPARATOR_WIDTH;
		if ((lastItem.getStyle() & SWT.SEPARATOR) == 0) {
			ToolItem separator = SwtUtils.addSeparator(tb, seperatorWidth, !IS_MAC_NEW);
			attachViewMenu(separator.getControl());
		}
		else if (lastItem.getWidth() != seperatorWidth) {
			lastItem.setWidth(seperatorWidth);
		}
	}

	/**
	 * Includes the hide item and a no-op rebuild, because setIconSize and setShowLabels already
	 * rebuild the global toolbar.
	 */
	private static void attachViewMenu(Control control) {
		attachViewMenu(control, true, () -> {}); 
	}

	/**
	 * Returns without a menu for null controls and for Robo or enterprise builds. The menu is
	 * built once per control, and on each right-click (button 3) the check states are synced from
	 * IconSettings before it is shown. "Show labels" follows showIcons and is disabled when there
	 * are no icons.
	 */
	public static void attachViewMenu(Control control, boolean showHideToolbarItem, Runnable rebuild) {
		if (control == null) {
			return;
		}
		if (FeatureFlag.ROBO.isEnabled() || FeatureFlag.ENTERPRISE_GLOBAL_TOOLBAR.isEnabled()) {
			return;
		}
		else {
			Menu contextMenu = new Menu(control.getShell());
			MenuItem showLargeIconsItem = new MenuItem(contextMenu, SWT.CHECK);
			showLargeIconsItem.setText("Show large icons");
			showLargeIconsItem.addListener(SWT.Selection, event -> {
				setIconSize(IconSize.LARGE_ICONS);
				rebuild.run();
			});
			MenuItem showSmallIconsItem = new MenuItem(contextMenu, SWT.CHECK);
			showSmallIconsItem.setText("Show small icons");
			showSmallIconsItem.addListener(SWT.Selection, event -> {
				setIconSize(IconSize.SMALL_ICONS);
				rebuild.run();
			});
			MenuItem hideIconsItem = new MenuItem(contextMenu, SWT.CHECK);
			hideIconsItem.setText("Don't show icons");
			hideIconsItem.addListener(SWT.Selection, event -> {
				setIconSize(IconSize.NO_ICONS);
				rebuild.run();
			});
			new MenuItem(contextMenu, SWT.SEPARATOR);
			MenuItem showLabelsItem = new MenuItem(contextMenu, SWT.CHECK);
			showLabelsItem.setText("Show labels");
			showLabelsItem.addListener(SWT.Selection, event -> {
				setShowLabels(showLabelsItem.getSelection());
				rebuild.run();
			});
			if (showHideToolbarItem) {
				new MenuItem(contextMenu, SWT.SEPARATOR);
				ActionMenuItem hideGlobalToolBarItem = new ActionMenuItem(contextMenu, SWT.NONE);
				hideGlobalToolBarItem.setText("Hide global toolbar");
				hideGlobalToolBarItem.setAccelerator(MenuAction.MAIN_MENU_VIEW_TOGGLE_GLOBAL_TOOLBAR.getFirstAccelerator());
				hideGlobalToolBarItem.addListener(SWT.Selection, event -> toggleVisibility());
			}
			control.addListener(SWT.MouseUp, event -> {
				if (event.button == 3 /* mouse button right */) {
					showLargeIconsItem.setSelection(IconSettings.iconSize == IconSize.LARGE_ICONS);
					showSmallIconsItem.setSelection(IconSettings.iconSize == IconSize.SMALL_ICONS);
					hideIconsItem.setSelection(IconSettings.iconSize == IconSize.NO_ICONS);
					showLabelsItem.setSelection(IconSettings.showIcons);
					showLabelsItem.setEnabled(!IconSettings.isNoIcons());
					hideIconsItem.setEnabled(!IconSettings.isIconsHidden());
					contextMenu.setVisible(true);
				}
			});
		}
	}

	/**
	 * Loads an icon if icons are enabled for the ToolItem.
	 *
	 * @param iconKey the {@link IconKey}
	 * @return an {@link Image} if icons are enabled, otherwise null
	 */
	public static Image loadIcon(IconKey iconKey) {
		// With icons off, items get a null image and rely on their text.
		if (IconSettings.isNoIcons()) {
			return null;
		}
		// The registry path is adjusted to the current icon size, with resourceExists passed in as
		// the existence check.
		String path = IconSizeUtils.replaceIconSizeChecked(IconRegistry.getImagePath(iconKey), IconSettings.iconSize.getSize(), ImageUtils::resourceExists);
		return IconRegistry.getImageByName(path);
	}

	public static void resizeToolBar(ToolBar toolBar) {
		setHeightHint(toolBar, IconSettings.getIconRowHeight());
	}

	/**
	 * The hint is applied only when the parent's layout data is GridData; otherwise only the
	 * redraw and the relayout happen.
	 */
	private static void setHeightHint(ToolBar toolBar, int heightHint) {
		Object o = toolBar.getParent().getLayoutData();
		if (o instanceof GridData) {
			((GridData) o).heightHint = heightHint;
		}
		toolBar.getParent().redraw();
		AppWindow.getShell().layout(true, true);
		appWindow.relayout();
	}

	/**
	 * Shows or hides the global ToolBar and persists the choice.
	 *
	 * @param visible true if the ToolBar should be visible
	 */
	private static void applyVisibility(boolean visible) {
		// Persists first. Outside full screen the shell bounds are saved and restored around
		// setVisible, so hiding or showing the toolbar leaves the window's position and size
		// unchanged. When hidden, the height hint shrinks to 0 on macOS and to a scaled 5
		// elsewhere.
		persistVisibility(visible);
		applyHidingForMac(visible);
		Rectangle bounds = AppWindow.getShell().getFullScreen() ? null : AppWindow.getShell().getBounds();
		toolBar.setVisible(visible);
		if (bounds != null) {
			AppWindow.getShell().setBounds(bounds);
		}
		int hint = visible ? SWT.DEFAULT : SwtUtils.scaleWidth(IS_MAC ? 0 : 5);
		setHeightHint(toolBar, hint);
		if (appWindow.getIndexManager() != null) {
			appWindow.getIndexManager().refresh();
		}
	}

	/**
	 * Acts only on older macOS: hiding disposes the items and gives the toolbar the container's
	 * view; showing after such a hide restores the view and repopulates.
	 */
	private static void applyHidingForMac(boolean visible) {
		boolean hideGlobalToolbar = IS_MAC && !IS_MAC_NEW;
		if (!visible && hideGlobalToolbar) {
			disposeChildren(toolBar);
			hiddenForMac = true;
			swapShellView(false);
		}
		else if (visible && hiddenForMac) {
			swapShellView(true);
			populate(toolBar);
		}
	}

	public static boolean isToolBarVisible() {
		if (toolBar == null || toolBar.isDisposed()) {
			return false;
		}
		return toolBar.isVisible();
	}

	/**
	 * Redraw is suspended except on Windows and is re-enabled on every path. After hiding, a
	 * notice tells the user how to bring the toolbar back.
	 */
	public static void toggleVisibility() {
		if (toolBar == null || toolBar.isDisposed()) {
			return;
		}
		if (!IS_WINDOWS) {
			toolBar.setRedraw(false);
		}

		applyVisibility(!toolBar.isVisible());
		toolBar.setRedraw(true);

		boolean isToolbarVisible = toolBar.isVisible();
		if (!isToolbarVisible) {
			MessageSeverity.INSTANCE.show(AppWindow.getShell(), NotificationStyle.INFO,
					"The global toolbar has been hidden and can be re-enabled through the View menu, or using the shortcut "
							+ MenuAction.MAIN_MENU_VIEW_TOGGLE_GLOBAL_TOOLBAR.formatFirstKeyCombination());
		}
	}

	/**
	 * Stores the inverse, a hidden flag; loadPreferences negates it again, so a missing value,
	 * read as false, means visible.
	 */
	private static void persistVisibility(boolean visible) {
		AiSettingsChecker.getInstance().getPreferences().putBoolean("AppWindow.shell.", !visible);
	}

	/**
	 * Robo and enterprise builds force tiny icons with showIcons on and always report visible,
	 * whatever is stored. Otherwise the stored size, the labels flag and the visibility are read.
	 */
	private static boolean loadPreferences() {
		if (FeatureFlag.ROBO.isEnabled() || FeatureFlag.ENTERPRISE_GLOBAL_TOOLBAR.isEnabled()) {
			IconSettings.setIconSettings(IconSize.TINY_ICONS, true);
			return true;
		} else {
			IconSettings.setIconSize(IconSize.loadSizeIgnoring_16px(AiSettingsChecker
					.getInstance().getToolbarIconSize()));
			IconSettings.setShowIcons(AiSettingsChecker.getInstance().getToolbarShowLabels());
			return !AiSettingsChecker.getInstance().getPreferences().getBoolean("AppWindow.shell.", false);
		}
	}

	/**
	 * The returned visibility is discarded and nothing is rebuilt; only the icon settings are
	 * refreshed.
	 */
	public static void reloadPreferences() {
		loadPreferences(); // it assigns the values to the properties.
	}

	/**
	 * Older macOS only. Hiding saves the toolbar's "view" field via reflection and writes the
	 * container's view into it; restoring writes the saved view back and clears it. Any reflection
	 * failure is swallowed, leaving the fields as they were.
	 */
	private static void swapShellView(boolean restoreView) {
		if (!SwtUtils.isNullOrDisposed(toolBar) && (IS_MAC && !IS_MAC_NEW)) {
			try {
				if (!restoreView) {
					Field viewField = Control.class.getDeclaredField("view");
					viewField.setAccessible(true);
					savedView = viewField.get(toolBar);
					Object shellView = viewField.get(toolBarContainer);
					FieldUtils.writeField(toolBar, "view", shellView);
				}
				else if (savedView != null) {
					FieldUtils.writeField(toolBar, "view", savedView);
					savedView = null;
				}
			}
			catch (Exception ignored) {
				// Swallow inability to find toolbar's "view" field
			}
		}
	}

	/**
	 * Any previous popup is disposed first; only items with tooltip text get a popup, and disabled
	 * items are marked as such.
	 */
	static void showTooltip(MouseEvent event) {
		hideTooltip(); // hide if any
		ToolItem toolItem = toolBar.getItem(new Point(event.x, event.y));
		if (toolItem != null) {
			String tooltip = tooltipText(toolItem);
			if (tooltip != null) {
				tooltipPopup = new InfoPopup(
						toolBar.toDisplay(event.x, event.y), toolBar.getShell(),
						tooltip, !toolItem.isEnabled());
			}
		}
	}

	/**
	 * Items absent from itemActions, such as separators, return null, so no popup is shown.
	 * Disabled items get a note naming the minimum edition that enables their feature.
	 */
	private static String tooltipText(ToolItem toolItem) {
		String tooltip = null;
		if (itemActions.get(toolItem) != null) {
			ToolId toolId = itemActions.get(toolItem).getProvider();
			Feature appFeature = itemActions.get(toolItem).getAppFeature();
			tooltip = toolId.getToolTipText() + (toolItem.isEnabled() ? "" :
					".\n\nThis tool is available from Acme Workbench "
							+ appFeature
							.minimumEnablingEdition().displayString() + ".");
		}
		return tooltip;
	}

	public static void hideTooltip() {
		if (tooltipPopup != null) {
			tooltipPopup.dispose();
		}
	}

	/**
	 * Rebuilds at once so the new size takes effect; setShowLabels below works the same way.
	 */
	public static void setIconSize(IconSize iconSize) {
		IconSettings.setIconSize(iconSize);
		rebuild();
	}

	public static IconSize getIconSize() {
		return IconSettings.iconSize;
	}

	public static void setShowLabels(boolean showIcons) {
		IconSettings.setShowIcons(showIcons);
		rebuild();
	}

	public static boolean isShowLabels() {
		return IconSettings.isShowIcons();
	}

}
