package t3.utils.swt;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.Tree;

/**
 * The standard controls of the application's screens, each constant one kind and style. Every
 * method creates a new control of the constant's kind in the given parent and returns it (callers
 * cast it to the kind).
 */
public enum ToolBarFinder {

	/** Flat tool bars. */
	DEFAULT(Kind.TOOL_BAR, SWT.FLAT),
	INSTANCE(Kind.TOOL_BAR, SWT.FLAT),
	TOOL_BAR(Kind.TOOL_BAR, SWT.FLAT),
	TOOLBAR(Kind.TOOL_BAR, SWT.FLAT),
	FLAT(Kind.TOOL_BAR, SWT.FLAT),
	FLAT_TOOLBAR(Kind.TOOL_BAR, SWT.FLAT),
	/**
	 * The only tool bar style without SWT.FLAT.
	 */
	PLAIN(Kind.TOOL_BAR, SWT.NONE),
	SEARCH(Kind.TOOL_BAR, SWT.FLAT),
	/** Global tool bars: the standard one shows item text under the icons, the others beside them. */
	STANDARD(Kind.TOOL_BAR, SWT.FLAT),
	LEGACY(Kind.TOOL_BAR, SWT.FLAT),
	/**
	 * With SWT.RIGHT the item text goes beside the icon; without it, under the icon.
	 */
	COMPACT(Kind.TOOL_BAR, SWT.FLAT | SWT.RIGHT),
	ENTERPRISE(Kind.TOOL_BAR, SWT.FLAT | SWT.RIGHT),

	/** Single-line text fields. */
	TEXT(Kind.TEXT, SWT.BORDER | SWT.SINGLE),
	TEXT_FIELD(Kind.TEXT, SWT.BORDER | SWT.SINGLE),
	PASSWORD_TEXT(Kind.TEXT, SWT.BORDER | SWT.SINGLE | SWT.PASSWORD),

	/** Drop-down lists; the page size one also takes typed numbers. */
	COMBO(Kind.COMBO, SWT.DROP_DOWN | SWT.READ_ONLY),
	VIEW_TYPE_COMBO(Kind.COMBO, SWT.DROP_DOWN | SWT.READ_ONLY),
	/**
	 * Without SWT.READ_ONLY the user can type into the field as well as pick from the list.
	 */
	PAGE_SIZE_COMBO(Kind.COMBO, SWT.DROP_DOWN),

	TREE(Kind.TREE, SWT.BORDER | SWT.MULTI | SWT.FULL_SELECTION),

	/** Tables of whole-row selection. */
	TABLE(Kind.TABLE, SWT.BORDER | SWT.SINGLE | SWT.FULL_SELECTION),
	DEFAULT_TABLE(Kind.TABLE, SWT.BORDER | SWT.SINGLE | SWT.FULL_SELECTION),
	MULTI_SELECT_TABLE(Kind.TABLE, SWT.BORDER | SWT.MULTI | SWT.FULL_SELECTION),
	/**
	 * SWT.CHECK gives every row a check box whose state is separate from the row selection.
	 */
	CHECKBOX_TABLE(Kind.TABLE, SWT.BORDER | SWT.CHECK | SWT.SINGLE | SWT.FULL_SELECTION);

	/**
	 * These fields are the enum constants themselves, so an alias compares equal with == to its
	 * constant.
	 */
	public static final ToolBarFinder finder = TOOL_BAR;
	public static final ToolBarFinder instance = TOOL_BAR;
	public static final ToolBarFinder headerFinder = TOOL_BAR;
	public static final ToolBarFinder searchFinder = TOOL_BAR;
	public static final ToolBarFinder treeFinder = TREE;
	public static final ToolBarFinder textFactory = PASSWORD_TEXT;
	public static final ToolBarFinder comboFactory = COMBO;

	private enum Kind {
		TOOL_BAR, TEXT, COMBO, TREE, TABLE
	}

	private final Kind kind;
	private final int style;

	ToolBarFinder(Kind kind, int style) {
		this.kind = kind;
		this.style = style;
	}

	/**
	 * The switch has no default, so adding a Kind without a case here does not compile.
	 */
	public Control create(Composite parent) {
		return switch (kind) {
			case TOOL_BAR -> new ToolBar(parent, style);
			case TEXT -> new Text(parent, style);
			case COMBO -> new Combo(parent, style);
			case TREE -> new Tree(parent, style);
			case TABLE -> new Table(parent, style);
		};
	}

	/**
	 * These methods all call create, so every call builds a new control; none of them returns an
	 * existing one.
	 */
	public Control createControl(Composite parent) {
		return create(parent);
	}

	public Control createToolBar(Composite parent) {
		return create(parent);
	}

	public Control getToolBar(Composite parent) {
		return create(parent);
	}

	public Control find(Composite parent) {
		return create(parent);
	}

	public Control findIn(Composite parent) {
		return create(parent);
	}
}
