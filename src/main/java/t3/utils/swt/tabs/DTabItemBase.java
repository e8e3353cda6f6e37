/*
 * Keeps a tab's styled label as the item's plain text plus a separate StyleRange array, and owns a
 * TooltipPopup created on the parent folder. setStyledText splits a StyledString into ranges and
 * text and redraws the folder. getStyledText joins them again. A tooltip is read from the popup
 * first, falling back to the standard tooltip string.
 */
package t3.utils.swt.tabs;

import org.eclipse.jface.viewers.StyledString;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.widgets.Display;

import t3.utils.gui.AppFont;
import t3.utils.gui.FontUtil;
import t3.utils.gui.TooltipPopup;
import t3.utils.swt.SwtUtils;
import t3.utils.swt.StyledStringUtils;

public class DTabItemBase extends CTabItem {

	/**
	 * Starts empty so getStyledText works before any styled text is set.
	 */
	private StyleRange[] styleRanges = new StyleRange[0];
	private final TooltipPopup tooltipHelper;

	public static DTabItemBase cast(CTabItem item) {
		// Null passes through; any other item that is not this type throws ClassCastException.
		return item == null ? null : (DTabItemBase) item;
	}

	public DTabItemBase(CTabFolder parent, int style, int index) {
		super(parent, style, index);
		tooltipHelper = new TooltipPopup(parent);
	}

	public StyledString getStyledText() {
		StyledString text = new StyledString(super.getText());
		StyledStringUtils.apply(text, styleRanges);
		return text;
	}

	public void setStyledText(StyledString text) {
		setStyleRanges(text.getStyleRanges());
		super.setText(text.getString());
		getParent().redraw();
	}

	public void setStyleRanges(StyleRange[] styleRanges) {
		// Stores the caller's array reference as given.
		this.styleRanges = styleRanges;
	}

	public StyleRange[] getStyleRanges() {
		return StyledStringUtils.copy(styleRanges);
	}

	public StyledString getTooltipText() {
		// Popup text takes priority over the plain SWT tooltip.
		if(tooltipHelper.hasText()) {
			return tooltipHelper.getStyledText();
		} else if (getToolTipText() != null) {
			return new StyledString(super.getToolTipText());
		}
		return null;
	}

	public void setTooltip(StyledString text) {
		// Reset on every call, so the popup follows the item's current bounds.
		tooltipHelper.setBoundsSupplier(this::getBounds);
		tooltipHelper.setText(text, this);
		tooltipHelper.setFont(FontUtil.getFont(AppFont.DIALOG_TITLE_DESCRIPTION_FONT, Display.getDefault()));
	}

	public void selectAndActivate() {
		getParent().setSelection(this);
		SwtUtils.bringToFront(getControl().getShell());
	}

	@Override
	public void dispose() {
		// The item is disposed first, then its popup.
		super.dispose();
		tooltipHelper.dispose();
	}

}
