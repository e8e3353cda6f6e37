package app.eldanex.gui;

import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.eclipse.jface.viewers.StyledString;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

import t3.utils.gui.ColorUtils;
import t3.utils.gui.icons.IconKey;
import t3.utils.gui.icons.IconRegistry;
import t3.utils.gui.theming.Theme;
import t3.utils.swt.StyledLabel;
import t3.utils.swt.SwtUtils;

/**
 * One row that shows a source or target picked from the connection tree ("server > database >
 * collection") with a link to choose another ("Change source", "Select target" ...). Items dragged
 * from the connection tree can be dropped on the row; the row is highlighted while they hover
 * over it. A right click on the label (or the optional drop-down button) opens the row's menu:
 * choose, run and copy, as far as the owner supplies them.
 */
public class SourceTargetRow extends Composite {

	private final Supplier<StyledString> labelSupplier;
	private final Runnable copyAction;
	private final boolean readOnly;

	/** Runs when the user asks to choose another source or target. */
	final Runnable selectionAction;
	/** Runs the owner's task from the row menu; null for none. */
	final Runnable onRun;
	/** Shown in a popup while the mouse is over the label; null for none. */
	StyledString hoverText;
	/** True while dragged items are over the row. */
	boolean highlighted;

	private ComponentAction action;
	private final ContextHolderComposite row;
	private final StyledLabel label;
	final Link linkLabel;
	final Menu rowMenu;
	ToolItem dropDownItem;
	private MenuItem chooseItem;

	/**
	 * @param parent         the composite the row goes into
	 * @param action         what the link offers first, e.g. "Change source"
	 * @param labelSupplier  the text of the current source or target, read on every refresh
	 * @param selectionAction opens the chooser (link, menu and, when clickable, the label)
	 * @param onRun          adds "Run" to the menu; null for none
	 * @param hoverText      popup text over the label; null for none
	 * @param copyAction     adds "Copy Name" to the menu; null for none
	 * @param dropConsumer   receives the items dropped from the connection tree; null for no drop
	 * @param readOnly       the row only shows the value: no link, no drop
	 * @param clickableLabel a click on the label opens the chooser too
	 * @param showMenuButton a drop-down button next to the link opens the row menu
	 */
	public SourceTargetRow(Composite parent, ComponentAction action, Supplier<StyledString> labelSupplier,
			Runnable selectionAction, Runnable onRun, StyledString hoverText, Runnable copyAction,
			Consumer<List> dropConsumer, boolean readOnly, boolean clickableLabel, boolean showMenuButton) {
		super(parent, SWT.NONE);
		this.action = action;
		this.labelSupplier = labelSupplier;
		this.selectionAction = selectionAction;
		this.onRun = onRun;
		this.hoverText = hoverText;
		this.copyAction = copyAction;
		this.readOnly = readOnly;

		// Zero margins keep the row flush with its parent; the inner row adds its own 2 px
		// vertical margin.
		GridLayout layout = new GridLayout(1, false);
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		setLayout(layout);
		setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		row = new ContextHolderComposite(this, this, SWT.NONE);
		// Three columns: label, link and drop-down button. It is cut to two below when there is no
		// button.
		GridLayout rowLayout = new GridLayout(3, false);
		rowLayout.marginWidth = 0;
		rowLayout.marginHeight = 2;
		row.setLayout(rowLayout);
		row.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		label = new StyledLabel(row, SWT.READ_ONLY | SWT.SINGLE);
		label.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		// Without a selection action, a click on the label does nothing, even when clickableLabel
		// is set.
		if (clickableLabel && selectionAction != null) {
			label.addMouseListener(new RunnableMouseAdapter(this, selectionAction));
		}
		label.addMouseTrackListener(new HoverTracker(this, label, 0));

		linkLabel = new Link(row, SWT.NONE);
		linkLabel.setLayoutData(new GridData(SWT.END, SWT.CENTER, false, false));
		linkLabel.setForeground(Theme.getColor("links", ColorUtils.getColor(68, 128, 234)));
		linkLabel.addSelectionListener(new RunnableSelectionAdapter(this));
		// An invisible control still takes its grid cell, since GridData.exclude is not set here.
		linkLabel.setVisible(!readOnly);

		// The items are made when the menu first opens, so that a subclass fills in its own once
		// it is fully constructed.
		rowMenu = new Menu(getShell(), SWT.POP_UP);
		rowMenu.addListener(SWT.Show, e -> {
			// The menu is filled only while empty, so its items are made once; later text changes
			// go through refresh.
			if (rowMenu.getItemCount() == 0) {
				fillMenu(rowMenu);
			}
		});
		// Only the label carries the menu; the link and the rest of the row do not.
		label.setMenu(rowMenu);

		if (showMenuButton) {
			ToolBar toolBar = new ToolBar(row, SWT.FLAT);
			dropDownItem = new ToolItem(toolBar, SWT.PUSH);
			dropDownItem.setImage(IconRegistry.getImage(IconKey.ShowMore));
			dropDownItem.setToolTipText("More actions");
			// The menu opens on a mouse-down on the toolbar, not on the item's selection event.
			toolBar.addMouseListener(new ShowMenuOnMouseDown(this, rowMenu));
		} else {
			// The column count must match the controls made, or the grid keeps an empty third
			// column.
			rowLayout.numColumns = 2;
		}

		// A drop target is added only to rows that can change and that have a consumer.
		if (!readOnly && dropConsumer != null) {
			new HighlightingDropTarget(this, row, dropConsumer);
		}
		// Sets the label and link text once every control exists.
		refresh();
	}

	/**
	 * The items of the row menu, made when it first opens; a subclass adds its own after these.
	 */
	protected void fillMenu(Menu menu) {
		// In a read-only row, or with no selection action, chooseItem stays null; refresh checks
		// for that.
		if (!readOnly && selectionAction != null) {
			chooseItem = new MenuItem(menu, SWT.PUSH);
			chooseItem.setText(actionText() + "...");
			chooseItem.addSelectionListener(new RunnableSelectionListener(this));
		}
		if (onRun != null) {
			MenuItem runItem = new MenuItem(menu, SWT.PUSH);
			runItem.setText("Run");
			runItem.addSelectionListener(new RunTaskListener(this));
		}
		if (copyAction != null) {
			MenuItem copyItem = new MenuItem(menu, SWT.PUSH);
			copyItem.setText("Copy Name");
			copyItem.addListener(SWT.Selection, e -> copyAction.run());
		}
	}

	private String actionText() {
		// For example, type "Change" and component "source" give "Change source".
		return action.getType() + " " + action.getApplicableComponent();
	}

	/** Offers another action on the link, e.g. "Change target" once a target is set. */
	public void setAction(ComponentAction action) {
		this.action = action;
		refresh();
	}

	public ComponentAction getAction() {
		return action;
	}

	/**
	 * Shows the source or target now set: the link offers to select one while there is none and to
	 * change it once there is.
	 */
	public void update(Object current) {
		String component = action.getApplicableComponent();
		// With nothing set, the link always offers to select; any component other than "source"
		// gets the target variant.
		if (current == null) {
			action = "source".equals(component) ? ComponentAction.SELECT_SOURCE : ComponentAction.SELECT_TARGET;
		} else if ("Select".equals(action.getType())) {
			action = "source".equals(component) ? ComponentAction.CHANGE_SOURCE : ComponentAction.CHANGE_TARGET;
		}
		refresh();
	}

	/** Reads the label again and redoes the link text. */
	public void refresh() {
		// Returns quietly when called after the row is disposed.
		if (SwtUtils.isNullOrDisposed(label)) {
			return;
		}
		StyledString text = labelSupplier == null ? null : labelSupplier.get();
		// A missing supplier or a null text shows an empty label.
		label.setStyledText(text == null ? new StyledString("") : text);
		linkLabel.setText("<a>" + actionText() + "</a>");
		if (!SwtUtils.isNullOrDisposed(chooseItem)) {
			chooseItem.setText(actionText() + "...");
		}
		// The link text can change width, so the row and its children are laid out again.
		row.layout(true, true);
	}

	public boolean isHighlighted() {
		return highlighted;
	}
}
