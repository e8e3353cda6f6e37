/*
 * Builds and maintains the view-options part of a DocsPanel menu. It has check items for key
 * order, column auto-size and JSON format, plus push items that toggle data type icons and colors
 * and one that opens color settings. Each choice is saved through AiSettingsChecker (and for
 * colors and tree icons, ViewModel) and applied to the DocsView's table, tree or JSON view.
 * buildMenu must run before updateLabels or updateEnabled, because those read item fields it
 * creates. updateEnabled aligns enabled and selected states with the view type shown at the time.
 */
package app.utils.docsview;

import static t3.utils.export.ExportJsonMode.JSON_MONGOEXPORT;
import static t3.utils.export.ExportJsonMode.JSON_MONGOSH;
import static t3.utils.export.ExportJsonMode.JSON_MONGO_SHELL;
import static t3.utils.export.ExportJsonMode.JSON_PURE_MULTILINE;
import static t3.utils.export.ExportJsonMode.JSON_SIMPLE_MULTILINE;

import java.util.Locale;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

import t3.utils.export.ExportJsonMode;
import t3.utils.gui.ActionMenuItem;
import t3.utils.gui.icons.IconKey;
import t3.utils.gui.icons.IconRegistry;
import t3.utils.gui.panels.PreferencesDialogLauncher;
import t3.utils.gui.prefs.dialog.colors.model.DataTypeView;
import t3.utils.gui.preferences.model.ConfiguredPreferenceDialog;
import t3.utils.settings.AiSettingsChecker;
import t3.utils.settings.ViewModel;

final class SelectionPanel
{
	/**
	 * The panel whose view pane every action here reads and updates.
	 */
	final DocsPanel view;

	SelectionPanel(DocsPanel view)
	{
		this.view = view;
	}

	ActionMenuItem noAutoSizeItem;
	ActionMenuItem compactSizeItem;
	ActionMenuItem fullSizeItem;

	private ActionMenuItem defaultOrderItem;
	private ActionMenuItem alphabeticalOrderItem;
	private ActionMenuItem naturalOrderItem;
	private ActionMenuItem customOrderItem;
	private ActionMenuItem mongoShellItem;
	private ActionMenuItem mongoshItem;
	private ActionMenuItem simpleMultilineItem;
	ActionMenuItem pureMultilineItem;
	private ActionMenuItem mongoExportItem;

	private ActionMenuItem dataTypeIconsItem;
	private ActionMenuItem colorsItem;

	void buildMenu(Menu menu)
	{
		addKeyOrderItems(menu);
		addSizeItems(menu);
		addFormatItems(menu);
		addViewItems(menu);
	}

	final DocsView getTable() {return view.viewPane;}

	private void addKeyOrderItems(Menu menu)
	{
		// Locale.ROOT keeps the lowercased order name the same whatever the default locale is.
		String order = SortOrder.getGlobal().name().toLowerCase(Locale.ROOT);

		defaultOrderItem = MenuItemBuilder.createCheckItem(menu)
			.setText("Show keys in default order ("+order+")").build();

		alphabeticalOrderItem = MenuItemBuilder.createCheckItem(menu)
			.setText("Show keys in alphabetical order").build();

		naturalOrderItem = MenuItemBuilder.createCheckItem(menu)
			.setText("Show keys in natural order").build();

		customOrderItem = MenuItemBuilder.createCheckItem(menu)
			.setText("Show keys in custom order").build();

		// The default-order item passes a null order, while the custom item gets its own listener
		// instead of a fixed order.
		addKeyOrderListener(defaultOrderItem, null);
		addKeyOrderListener(alphabeticalOrderItem, SortOrder.Alphabetical);
		addKeyOrderListener(naturalOrderItem, SortOrder.Natural);
		customOrderItem.addSelectionListener(new CustomFilterListener(this));
	}

	private void addKeyOrderListener
	(final ActionMenuItem lm, final SortOrder order)
	{
		lm.addSelectionListener(new FilterToggleListener(this, order));
	}

	private void addSizeItems(Menu menu)
	{
		new MenuItem(menu, SWT.SEPARATOR);

		noAutoSizeItem = MenuItemBuilder.createCheckItem(menu)
			.setText("Do not auto-size columns").build();

		compactSizeItem = MenuItemBuilder.createCheckItem(menu)
			.setText("Auto-size columns ("+
				ValueDisplayMode.COMPACT.getDescription().toLowerCase()+")").build();

		fullSizeItem = MenuItemBuilder.createCheckItem(menu)
			.setText("Auto-size columns ("+
				ValueDisplayMode.FULL_VALUES.getDescription().toLowerCase()+")").build();

		// Only one size item starts selected: full values wins over compact, and no-auto-size is
		// the fallback.
		if(AiSettingsChecker.getInstance().getDisplaySettings().isFullValues())
			fullSizeItem.setSelection(true);

		else if(AiSettingsChecker.getInstance().getDisplaySettings().isCompact())
			compactSizeItem.setSelection(true);

		else
			noAutoSizeItem.setSelection(true);

		addSizeListener(noAutoSizeItem, ValueDisplayMode.OFF);
		addSizeListener(compactSizeItem, ValueDisplayMode.COMPACT);
		addSizeListener(fullSizeItem, ValueDisplayMode.FULL_VALUES);
	}

	private void addSizeListener
	(final ActionMenuItem lm, final ValueDisplayMode mode)
	{
		lm.addSelectionListener(new ViewSelectionListener(this, lm, mode));
	}

	final void setSizeMode(ValueDisplayMode mode)
	{
		// The mode is saved first and then applied to the table view, which is refreshed to resize
		// its columns.
		AiSettingsChecker.getInstance().setValueDisplayMode(mode);
		AiSettingsChecker.getInstance().save();

		TableResultsView table = getTable().getTableView();

		table.setDisplayMode(mode);
		table.refresh();
	}

	private void addFormatItems(Menu menu)
	{
		new MenuItem(menu, SWT.SEPARATOR);

		mongoshItem = MenuItemBuilder.createCheckItem(menu)
			.setText(JSON_MONGOSH.userFriendlyString).build();

		mongoShellItem = MenuItemBuilder.createCheckItem(menu)
			.setText(JSON_MONGO_SHELL.userFriendlyString).build();

		simpleMultilineItem = MenuItemBuilder.createCheckItem(menu)
			.setText(JSON_SIMPLE_MULTILINE.userFriendlyString).build();

		mongoExportItem = MenuItemBuilder.createCheckItem(menu)
			.setText(JSON_MONGOEXPORT.userFriendlyString).build();

		pureMultilineItem = MenuItemBuilder.createCheckItem(menu)
			.setText(JSON_PURE_MULTILINE.value()).build();

		// Runs after all five format items exist; a mode that matches none of the first four, null
		// included, selects the mongoexport item.
		selectFormat(AiSettingsChecker.getInstance().getJsonMode());

		addFormatListener(mongoShellItem, JSON_MONGO_SHELL);
		addFormatListener(mongoshItem, JSON_MONGOSH);
		addFormatListener(simpleMultilineItem, JSON_SIMPLE_MULTILINE);
		// The pure multiline item uses its own listener instead of a fixed mode.
		pureMultilineItem.addSelectionListener(new JsonFormatSelectionListener(this));
		addFormatListener(mongoExportItem, JSON_MONGOEXPORT);
	}

	private void selectFormat(ExportJsonMode aMode)
	{
		if(aMode == JSON_MONGO_SHELL)
			mongoShellItem.setSelection(true);

		else if(aMode == JSON_MONGOSH)
			mongoshItem.setSelection(true);

		else if(aMode == JSON_SIMPLE_MULTILINE)
			simpleMultilineItem.setSelection(true);

		else if(aMode == JSON_PURE_MULTILINE)
			pureMultilineItem.setSelection(true);

		else // JSON_MONGOEXPORT
			mongoExportItem.setSelection(true);
	}

	private void addFormatListener
	(final ActionMenuItem lm, final ExportJsonMode jMode)
	{
		lm.addSelectionListener(new ExportSelectionListener(this, lm, jMode));
	}

	final void setFormat
	(final ActionMenuItem lm, final ExportJsonMode jMode)
	{
		// Makes the format items act as one group: only the chosen item stays checked.
		mongoShellItem.setSelection(lm == mongoShellItem);
		mongoshItem.setSelection(lm == mongoshItem);
		simpleMultilineItem.setSelection(lm == simpleMultilineItem);
		pureMultilineItem.setSelection(lm == pureMultilineItem);
		mongoExportItem.setSelection(lm == mongoExportItem);

		// The JSON view re-renders the current documents in the new format before the mode is
		// saved.
		getTable().getJsonView().setExportFormat(jMode);
		getTable().getJsonView().render(getTable().getDocuments(), true);

		AiSettingsChecker.getInstance().setJsonMode(jMode);
		AiSettingsChecker.getInstance().save();
	}

	private void addViewItems(Menu menu)
	{
		new MenuItem(menu, SWT.SEPARATOR);

		// These two items get no text here; the updateLabels call at the end sets "Show" or "Hide"
		// from the current settings.
		dataTypeIconsItem = MenuItemBuilder.createPushItem(menu)
			.withImage(IconRegistry.getImage(IconKey.DataType))
			.onSelect(this::toggleTypeIcons);

		colorsItem = MenuItemBuilder.createPushItem(menu)
			.withImage(IconRegistry.getImage(IconKey.ColorPicker))
			.onSelect(this::toggleTypeColors);

		MenuItemBuilder.createPushItem(menu)
			.setText("Open color settings")
			.onSelect(this::openColorSettings);

		updateLabels();
	}

	/**
	 * Flips the icon setting for the shown view and updates that view; in the JSON view no branch
	 * runs, so only the save and the label refresh happen.
	 */
	private void toggleTypeIcons()
	{
		AiSettingsChecker settings = AiSettingsChecker.getInstance();

		if(view.isTableView())
		{
			boolean showing = settings.isTypeIconsEnabled();
			settings.setTableTypeIcons(!showing);
			getTable().getTableView().setTypeIconsVisible(!showing);
			getTable().getTableView().refreshView();
		}

		else if(view.isTreeView())
		{
			// The tree branch also writes ViewModel, which updateLabels reads for the tree view.
			boolean showing = settings.isTypeIconsEnabled();
			settings.setTypeIcons(!showing);
			ViewModel.getInstance().setTypeIcons(!showing);
			getTable().getTreeView().setTypeIconsVisible(!showing);
			getTable().getTreeView().refreshView();
		}

		settings.save();
		updateLabels();
	}

	/**
	 * Each view kind keeps its own DataTypeView in ViewModel. The table and tree branches also
	 * repaint their view; the JSON branch only stores the flipped setting.
	 */
	private void toggleTypeColors()
	{
		AiSettingsChecker settings = AiSettingsChecker.getInstance();
		DataTypeView cs;

		if(view.isTableView())
		{
			cs = ViewModel.getInstance().getTableColorSettings();
			boolean showing = cs.isColorsEnabled();
			cs.setColorsEnabled(!showing);

			ViewModel.getInstance().setTableColorSettings(cs);

			getTable().getTableView().setTypeColors(!showing);
			getTable().getTableView().refreshView();
		}

		else if(view.isTreeView())
		{
			cs = ViewModel.getInstance().getColorSettings();
			boolean showing = cs.isColorsEnabled();
			cs.setColorsEnabled(!showing);


			ViewModel.getInstance().setColorSettings(cs);
			getTable().getTreeView().setTypeColors(!showing);
			getTable().getTreeView().refreshView();
		}

		else if(view.isJsonView())
		{
			cs = ViewModel.getInstance().getEditorColorSettings();

			boolean showing = cs.isColorsEnabled();
			cs.setColorsEnabled(!showing);

			ViewModel.getInstance().setEditorColorSettings(cs);
		}

		settings.save();
		updateLabels();
	}

	private void openColorSettings()
	{
		PreferencesDialogLauncher.openPreferences(view.getShell(), dialogFor());
	}

	/**
	 * The tree view is checked before the table view; a panel that is none of the three opens the
	 * general colors page.
	 */
	private ConfiguredPreferenceDialog dialogFor()
	{
		if(view.isTreeView())
			return ConfiguredPreferenceDialog.TREE_VIEW;
		else if(view.isTableView())
			return ConfiguredPreferenceDialog.TABLE_VIEW;
		else if(view.isJsonView())
			return ConfiguredPreferenceDialog.JSON_VIEW_EDITORS;
		else
			return ConfiguredPreferenceDialog.COLORS;
	}

	/**
	 * Flags stay false for any view kind with no setting read, so the JSON view always reads "Show
	 * data type icons".
	 */
	void updateLabels()
	{
		boolean showIcons = false;
		boolean showColors = false;

		if(view.isTableView())
		{
			showIcons = AiSettingsChecker.getInstance().isTypeIconsEnabled();
			showColors = ViewModel.getInstance().getTableColorSettings().isColorsEnabled();
		}

		else if(view.isTreeView())
		{
			ViewModel viewModel = ViewModel.getInstance();
			showIcons = viewModel.isTypeIconsEnabled();
			showColors = viewModel.getColorSettings().isColorsEnabled();
		}

		else if(view.isJsonView())
		{
			showColors = ViewModel.getInstance().getEditorColorSettings().isColorsEnabled();
		}

		dataTypeIconsItem.setText((showIcons ? "Hide" : "Show")+" data type icons");
		colorsItem.setText((showColors ? "Hide" : "Show")+" data type colors");
	}

	void updateEnabled()
	{
		boolean tableView = view.isTableView();
		boolean isTree = view.isTreeView();

		// The second flag passed is isDefaultTreeView, not isTreeView.
		updateSizeItems(tableView, view.isDefaultTreeView());

		boolean jsonView = view.isJsonView();
		updateOrderItems(tableView, isTree, jsonView);
		updateFormatItems(jsonView);

		// Type icons cannot be toggled in the JSON view.
		dataTypeIconsItem.setEnabled(!jsonView);
	}

	private void updateSizeItems
	(boolean tableView, boolean isTree)
	{
		// When the flag is false the menu shows no-auto-size as checked; this is display only and
		// is not saved.
		if(!isTree)
		{
			noAutoSizeItem.setSelection(true);
			compactSizeItem.setSelection(false);
			fullSizeItem.setSelection(false);
		}

		// Size items are enabled only when both flags hold; e.g. a table view whose default-tree
		// flag is false has them shown but disabled.
		noAutoSizeItem.setEnabled(tableView && isTree);
		compactSizeItem.setEnabled(tableView && isTree);
		fullSizeItem.setEnabled(tableView && isTree);
	}

	private void updateOrderItems
	(boolean tableView, boolean isTree, boolean jsonView)
	{
		defaultOrderItem.setEnabled(!jsonView);
		alphabeticalOrderItem.setEnabled(!jsonView);
		naturalOrderItem.setEnabled(!jsonView);
		// Custom order needs the table view and at least one column in its model.
		customOrderItem.setEnabled(
			tableView && !getTable().getTableView().getModel().getColumns().isEmpty());

		// Table state wins over tree state; when neither view is shown, all order checks are
		// cleared.
		if(tableView)
			updateTableOrder();

		else if(isTree)
			updateTreeOrder();

		else
			clearOrderItems();
	}

	private void updateTableOrder()
	{
		// Default order is checked exactly when the table view reports it; each other item is
		// checked only when the order is not default and matches that item.
		defaultOrderItem.setSelection(getTable().getTableView().isDefaultOrder());
		alphabeticalOrderItem.setSelection(
			!getTable().getTableView().isDefaultOrder() &&
			getTable().getTableView().getSortOrder() == SortOrder.Alphabetical);
		naturalOrderItem.setSelection(
			!getTable().getTableView().isDefaultOrder() &&
			getTable().getTableView().getSortOrder() == SortOrder.Natural);
		customOrderItem.setSelection(
			!getTable().getTableView().isDefaultOrder() &&
			getTable().getTableView().getSortOrder() == SortOrder.Custom);
	}

	private void updateTreeOrder()
	{
		defaultOrderItem.setSelection(getTable().getTreeView().isDefaultOrder());
		alphabeticalOrderItem.setSelection(
			!getTable().getTreeView().isDefaultOrder() &&
			getTable().getTreeView().getSortOrder() == SortOrder.Alphabetical);
		naturalOrderItem.setSelection(
			!getTable().getTreeView().isDefaultOrder() &&
				getTable().getTreeView().getSortOrder() == SortOrder.Natural);
		// Custom order is never shown as checked for the tree view.
		customOrderItem.setSelection(false);
	}

	private void clearOrderItems()
	{
		defaultOrderItem.setSelection(false);
		alphabeticalOrderItem.setSelection(false);
		naturalOrderItem.setSelection(false);
		customOrderItem.setSelection(false);
	}

	/**
	 * Format items are enabled only while the JSON view is shown.
	 */
	private void updateFormatItems(boolean jsonView)
	{
		mongoShellItem.setEnabled(jsonView);
		mongoshItem.setEnabled(jsonView);
		simpleMultilineItem.setEnabled(jsonView);
		pureMultilineItem.setEnabled(jsonView);
		mongoExportItem.setEnabled(jsonView);
	}
}
