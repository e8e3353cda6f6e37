package t3.eldanex.gui.chatGPT.context;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Predicate;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.TreeEditor;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

import t3.utils.swt.GridLayoutBuilder;
import t3.utils.swt.SwtUtils;
import t3.utils.gui.icons.IconRegistry;

/**
 * Builds and maintains SWT row-control editors inside {@link Tree}.
 *
 * <p>Must be used on the SWT/GUI thread.
 */
final class TreeRowControls
{
	// Name of the data key that stores each row composite on a TreeItem.
	private static final String ROW_COMPOSITE_KEY = "rowComposite";

	private final Tree tree;

	final Predicate checkFilter;

	final TreeCallbacks callbacks;

	private final List editors = new ArrayList();

	private final List composites = new ArrayList();

	/**
	 * Creates tree row controls instance.
	 *
	 * @param targetTree Tree that receives the row controls.
	 * @param checkEvaluator Evaluator that decides the checkbox state of a node.
	 * @param treeCallbacks Callbacks invoked on refresh, row selection and check changes.
	 */
	TreeRowControls(
		Tree targetTree,
		Predicate<ContextItem> checkEvaluator,
		TreeCallbacks treeCallbacks)
	{
		super();
		tree = targetTree;
		checkFilter = checkEvaluator;
		callbacks = treeCallbacks;
	}

	/** 
	 * Refresh.
	 * <p>
	 * Disposes and rebuilds all row controls, then runs the refresh callback.
	 */
	void refresh()
	{
		if (SwtUtils.isNullOrDisposed(tree))
		{
			return;
		}
		// Redraw is turned off during the rebuild so the rows are not painted half-built; finally
		// turns it back on even if a rebuild step throws.
		tree.setRedraw(false);
		try
		{
			// Old editors go first, then the row keys are cleared, so every item counts as needing
			// a new row.
			disposeAll();
			clearData(tree.getItems());
			updateItems(tree.getItems());
		}
		finally
		{
			tree.setRedraw(true);
		}
		// The callback runs only after redraw is back on and all rows exist.
		callbacks.afterRefresh().run();
		tree.setFocus();
	}

	/** Builds row controls for visible items that do not have live ones yet. */
	void updateCheckboxes()
	{
		if (SwtUtils.isNullOrDisposed(tree))
		{
			return;
		}
		updateItems(tree.getItems());
	}

	/** Layout.
	 * <p>
	 * Reruns layout for tree row controls.
	 */
	void layout()
	{
		if (SwtUtils.isNullOrDisposed(tree))
		{
			return;
		}
		for (TreeEditor editor : (List<TreeEditor>) editors)
		{
			if (null == editor || SwtUtils.isNullOrDisposed(editor.getEditor()))
			{
				continue;
			}
			editor.layout();
		}
	}

	/** Disposes all editors and composite controls owned by the tree rows. */
	void disposeAll()
	{
		// Editors are disposed before their composites so no editor still points at a disposed
		// control.
		editors.forEach((Consumer<TreeEditor>) TreeRowControls::disposeEditor);
		editors.clear();
		composites.forEach((Consumer<Composite>) TreeRowControls::disposeComposite);
		composites.clear();
	}

	// Clears the stored row composite from the items and their children.
	private static void clearData(TreeItem[] items)
	{
		for (TreeItem item : items)
		{
			item.setData(ROW_COMPOSITE_KEY, null);
			clearData(item.getItems());
		}
	}

	// Creates missing rows for the items, descending into expanded ones.
	private void updateItems(TreeItem[] items)
	{
		for (TreeItem item : items)
		{
			if (needsRebuild(item))
			{
				Object data = item.getData();
				if (data instanceof ContextNode)
				{
					createRow(item, (ContextNode)data);
				}
			}
			// Collapsed children get no rows; updateCheckboxes has to run again after an item is
			// expanded.
			if (item.getExpanded())
			{
				updateItems(item.getItems());
			}
		}
	}

	// Returns true when the item has no row composite or a disposed one.
	private static boolean needsRebuild(final TreeItem item)
	{
		Object rowData = item.getData(ROW_COMPOSITE_KEY);
		if (null == rowData)
		{
			return true;
		}
		// Any other non-null value under the key counts as a live row and is not rebuilt.
		return rowData instanceof Composite && SwtUtils.isNullOrDisposed((Composite)rowData);
	}

	/**
	 * Creates row.
	 * <p>
	 * Creates a tree row.
	 *
	 * @param treeItem Item that receives the row.
	 * @param node Node record being processed.
	 */
	private void createRow(TreeItem treeItem, ContextNode node)
	{
		Composite composite = createRowComposite(node);
		MouseListener mouseListener = createMouseListener(treeItem, node, composite);
		composite.addMouseListener(mouseListener);
		// The composite handles keys too, so keyboard use goes on working after a click on a row.
		composite.addKeyListener(new KeyPressAdapter(this));
		if (node.hasCheckbox())
		{
			addCheckbox(composite, treeItem, node);
		}
		if (null != node.icon())
		{
			addIcon(composite, node, mouseListener);
		}
		addLabel(composite, node, mouseListener);
		TreeEditor treeEditor = new TreeEditor(tree);
		treeEditor.grabHorizontal = true;
		treeEditor.grabVertical = true;
		treeEditor.verticalAlignment = SWT.CENTER;
		treeEditor.minimumWidth = 0;
		treeEditor.setEditor(composite, treeItem, 0);
		// The key marks the item as built, which needsRebuild relies on to skip it.
		treeItem.setData(ROW_COMPOSITE_KEY, composite);
		editors.add(treeEditor);
		composites.add(composite);
	}

	// Creates row composite.
	private Composite createRowComposite(ContextNode node)
	{
		Composite rowComposite = new Composite(tree, SWT.NONE);
		rowComposite.setBackgroundMode(SWT.INHERIT_FORCE);
		// Column count: 1 (label) + optional checkbox + optional icon label.
		int columnCount = 1 + (node.hasCheckbox() ? 1 : 0);
		columnCount += (null != node.icon() ? 1 : 0);

		rowComposite.setLayout(GridLayoutBuilder.create()
			.margins(4, 0)
			.equalWidth(false)
			.columns(columnCount)
			.build());

		return rowComposite;
	}

	// Helper that creates a mouse listener.
	private MouseListener createMouseListener(TreeItem item, ContextNode node, Composite composite)
	{
		return new TabMouseDownListener(this, node, item, composite);
	}

	/**
	 * Invoked when the user clicks anywhere on the row (label, icon, or checkbox area).
	 *
	 * @param node record being processed.
	 * @param treeItem Clicked tree item.
	 * @param composite Row composite.
	 * @param clickCount Number of clicks.
	 */
	void onRowClicked(ContextNode node, TreeItem treeItem, Composite composite, int clickCount)
	{
		callbacks.rowSelectHandler().accept(treeItem);
		// Only a single click toggles; the first click of a double click toggles as well, but the
		// second does not undo it.
		if (node.hasCheckbox() && clickCount == 1)
		{
			callbacks.nodeCheckedHandler().accept(node);
			syncCheckbox(composite, node);
		}
	}

	// Helper that synchronizes checkbox.
	private void syncCheckbox(final Composite composite, final ContextNode node)
	{
		if (SwtUtils.isNullOrDisposed(composite))
		{
			return;
		}
		Control[] controls = composite.getChildren();
		// The checked state is read again after the handler runs, so the box shows the new state.
		setCheckboxes(controls, checkFilter.test(node.isChecked()));
	}

	// Sets the selection of the first button among the controls.
	static void setCheckboxes(Control[] controls, boolean checkState)
	{
		for (Control control : controls)
		{
			if (control instanceof Button)
			{
				((Button)control).setSelection(checkState);
				// A row holds at most one checkbox, so the loop stops at the first button.
				break;
			}
		}
	}

	/**
	 * Adds checkbox.
	 *
	 * @param composite Row composite.
	 * @param treeItem Tree item of the row.
	 * @param node Node record being processed.
	 */
	private void addCheckbox(Composite composite, TreeItem treeItem, ContextNode node)
	{
		Button checkbox = new Button(composite, SWT.CHECK);
		checkbox.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, true));
		// Initialize based on the current included-state rule
		checkbox.setSelection(checkFilter.test(node.isChecked()));

		checkbox.addSelectionListener(new TreeCheckListener(this, treeItem, node, checkbox));
		checkbox.addKeyListener(new KeyPressForwarder(this));
	}

	/**
	 * Adds icon.
	 *
	 * @param composite Row composite.
	 * @param node Node record being processed.
	 * @param mouseListener Listener attached to the icon label.
	 */
	private static void addIcon(
		Composite composite,
		ContextNode node,
		MouseListener mouseListener)
	{
		Label iconLabel = new Label(composite, SWT.NONE);
		iconLabel.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, true));
		iconLabel.setImage(IconRegistry.getImage(node.icon()));
		iconLabel.addMouseListener(mouseListener);
	}

	/**
	 * Adds label.
	 *
	 * @param composite Row composite.
	 * @param node Node record being processed.
	 * @param mouseListener Listener attached to the text label.
	 */
	private static void addLabel(
		Composite composite,
		ContextNode node,
		MouseListener mouseListener)
	{
		Label textLabel = new Label(composite, SWT.NONE);
		// Only the label takes extra width, so the checkbox and icon stay at the left.
		textLabel.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, true));
		textLabel.setText(node.label());
		textLabel.addMouseListener(mouseListener);
	}

	// Disposes editor.
	private static void disposeEditor(TreeEditor editor)
	{
		if (null != editor)
		{
			editor.dispose();
		}
	}

	// Disposes composite.
	private static void disposeComposite(Composite composite)
	{
		if (!SwtUtils.isNullOrDisposed(composite))
		{
			composite.dispose();
		}
	}

}
