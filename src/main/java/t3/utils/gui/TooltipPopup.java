/*
 * Shows styled text in a popup shell under the pointer while it hovers over an owner control, and
 * hides the popup when the pointer leaves. Each text is wrapped, then updateContent routes it:
 * styled text goes to the popup, plain text to the native tooltip of the owner or a tab, and empty
 * text clears that tooltip. A StateTracker records the outcome, and showAt shows the popup only in
 * the MATCH state and inside the optional bounds. The shell is disposed together with the owner.
 */
package t3.utils.gui;

import com.google.common.base.Strings;

import java.util.function.Supplier;

import org.eclipse.jface.viewers.StyledString;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

import app.utils.PlatformUtils;
import t3.utils.gui.theming.Theme;
import t3.utils.swt.StyledStringUtils;
import t3.utils.swt.StyledLabel;
import t3.utils.swt.SwtUtils;

@SuppressWarnings({ "unchecked", "rawtypes" })
public class TooltipPopup {

	
	// Added to the initial shell size, giving 150 by 50, and used as the vertical gap between the
	// hover point and the popup.
	private static final int padding = 15;
	
	private static final int defaultWidth = 70;

	final Shell shell;
	
	private final StyledLabel textControl;
	
	/** 
	 * Optional area that a point must lie within
	 */
	private Supplier boundsSupplier;

	final Control owner;
	
	private final int wrapWidth;
	
	private final StateTracker emptyState;

	
	public TooltipPopup(Control owner) {
		this(owner, defaultWidth);
	}
	
	public TooltipPopup(Control owner, StyledString styledText) {
		this(owner, styledText, defaultWidth);
	}
	
	public TooltipPopup(Control owner, int wrapWidth) {
		this(owner, null, wrapWidth);
	}
	
	public TooltipPopup(Control owner, StyledString styledText, int wrapWidth) {
		this(owner, styledText, null, wrapWidth);
	}

	
	public TooltipPopup(Control owner, StyledString styledText, CTabItem tabItem, int wrapWidth) {
	
		// Order matters here: wrap reads wrapWidth, so it must be assigned first or text would
		// wrap at 0, and emptyState must exist before updateContent at the end, which marks it.
		this.wrapWidth = wrapWidth;
		this.owner = owner;
	
		styledText = wrap(styledText);
		
		shell = PopupFactory.createShell(owner.getShell(), styledText, padding + 135, padding + 35, false, new Point(0, 0), false, SWT.None);
		
		textControl = PopupFactory.getTextControl(shell);
		
		if (textControl != null) {

			textControl.setDragDetect(false);
			
			textControl.setDoubleClickEnabled(false);
		}
		
		/*
		 * Ensure that the sink is closed when it's parent/owner are closed
		 */
		owner.addDisposeListener(e -> dispose());

		// Shown where the pointer rests over the owner (within the bounds, if any) while the sink
		// holds styled text; hidden when the pointer leaves the owner.
		owner.addListener(SWT.MouseHover, e -> showAt(new Point(e.x, e.y)));
		owner.addListener(SWT.MouseExit, e -> hide());

		applyWindowsColors();
		
		emptyState = new StateTracker(this);

		updateContent(styledText, tabItem);
	}

	// Returns true only for text with style ranges. Empty text clears the tooltip and marks
	// NO_MATCH; styled text clears it and marks MATCH; plain text marks NO_MATCH and becomes the
	// tooltip, so "Name" without styles shows as a native tooltip and returns false.
	private boolean updateContent(StyledString styledText, CTabItem tab) {

		if (StyledStringUtils.isEmpty(styledText)) {

			setTooltip((String)null, tab);

			emptyState.markNoMatch();

			return false;
		}
		else if (styledText.getStyleRanges().length > 0) {

			setTooltip((String)null, tab);

			emptyState.markMatch();

			return true;
		} else {

			emptyState.markNoMatch();

			setTooltip(styledText.getString(), tab);
		}

		return false;
	}

	private void setTooltip(String tooltip, CTabItem tab) {

		if (tab == null) {

			owner.setToolTipText(tooltip);
		} else {

			tab.setToolTipText(tooltip);
		}

		return;
	}

	public void setBoundsSupplier(Supplier boundsSupplier) {
		
		this.boundsSupplier = boundsSupplier;
	}

	// Ignored for a missing or disposed control or a null font; relayout repacks the shell for the
	// new font.
	public void setFont(Font font) {
		
		if (textControl == null || textControl.isDisposed() || font == null) {
			return;
		}
		
		this.textControl.setFont(font);
		
		relayout();
	}

	private StyledString wrap(StyledString styledText) {
		
		if (styledText == null) {
			return null;
		}
		return StyledStringUtils.wrapText(styledText, wrapWidth, false);
	}
	
	public void setText(StyledString styledText) {

		setText(styledText, null);
	}

	// A null text is ignored and the old content stays, while the constructor treats null as empty
	// and clears the tooltip.
	public void setText(StyledString styledText, CTabItem tab) {

		if (SwtUtils.isDisposed(textControl) || styledText == null) {

			return;
		}

		styledText = wrap(styledText);
		
		boolean isValid = updateContent(styledText, tab);

		/*
		 * Only styled content goes into the popup; plain
		 * text is shown as a tooltip instead.
		 */
		if (isValid) {

			// For plain text the control keeps its earlier styled text, but the state is NO_MATCH,
			// so showAt will not show it.
			textControl.setStyledText(styledText);

			relayout();
		}
	}
	
	private void relayout() {

		shell.layout(true, true);

		shell.pack();
	}

	public StyledString getStyledText() {
		
		if (SwtUtils.isDisposed(textControl)) {
			return null;
		}
		return textControl.getStyledText();
	}

	// Reads the text control, so after plain text is set this still reports the earlier styled
	// text.
	public boolean hasText() {

		if (SwtUtils.isDisposed(textControl)) {
			return false;
		}

		String string = textControl.getText();
		return !Strings.isNullOrEmpty(string);
	}


	// The point is owner-relative and is moved down by padding before conversion, so a hover at
	// (40, 10) puts the popup at the display position of (40, 25).
	private void showAt(Point point) {

		if (!isShown() || emptyState.getState() != MatchState.MATCH || !isInBounds(point)) {
			return;
		}
		relayout();
		shell.setLocation(owner.toDisplay(point.x, point.y + padding));
		shell.setVisible(true);
	}

	final void hide() {
		
		if (isShown()) {
			
			shell.setVisible(false);
		}
	}
	
	// With no supplier every point is in bounds; a null result, a result that is not a Rectangle,
	// or any other exception counts as out of bounds, so the popup stays hidden.
	private boolean isInBounds(Point point) {
		
		try {
			if (boundsSupplier == null) {
				return true;
			}
			return ((Rectangle)boundsSupplier.get()).contains(point);
		} catch (Exception ignored) {}
		
		return false;
	}

	private void applyWindowsColors() {

		boolean apply = PlatformUtils.isWindows();

		if (!apply) {
			return;
		}

		/*
		 * Apply the theme colors to the popup.
		 */
		shell.setBackground(backgroundColor);
		if (textControl != null) {
			textControl.setBackground(backgroundColor);
			textControl.setForeground(foregroundColor);
		}
		return;
	}

	// Resolved once at class load through Display.getCurrent(), which returns null off the UI
	// thread, so the class must first be loaded on that thread.
	private static final Color backgroundColor = Theme.getColor("primary-background", Display.getCurrent().getSystemColor(SWT.COLOR_WHITE));
	private static final Color foregroundColor = Theme.getColor("text", Display.getCurrent().getSystemColor(SWT.COLOR_BLACK));

	public void dispose() {

		if (isShown()) {
			shell.dispose();
		}
	}

	// True while the shell is not disposed, even when it is hidden.
	public boolean isShown() {

		return SwtUtils.isDisposed(shell) == false;
	}
}
