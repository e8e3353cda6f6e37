/*
 * Highlights regions in a text viewer: each time the viewer builds a text presentation, the parts
 * of the current RegionSet that overlap the presented extent are merged in as italic text in the
 * given color.
 */
package app.utils.docsview;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.text.ITextPresentationListener;
import org.eclipse.jface.text.TextPresentation;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.graphics.Color;

final class HighlightPresentationListener implements ITextPresentationListener {

	private final Color highlightColor;
	private RegionSet currentState = RegionSet.EMPTY;

	HighlightPresentationListener( Color highlightColor ) {
		this.highlightColor = highlightColor;
	}

	/**
	 * This returns true only when the new state differs from the old one, so callers can skip a
	 * redraw when nothing changed; the new state is stored either way.
	 */
	boolean setState( RegionSet newState ) {
		boolean result = false == this.currentState.equals( newState );
		this.currentState = newState;
		return result;
	}

	@Override
	public void applyTextPresentation( TextPresentation presentation ) {
		if( currentState.isEmpty() ) {
			return;
		}

		List<StyleRange> updates = new ArrayList<>();
		currentState.forEachOverlap( presentation.getExtent(), ( start, end ) -> {
			updates.add( createStyleRange( start, end ) );
		} );

		if( !updates.isEmpty() ) {
			presentation.mergeStyleRanges( updates.toArray( new StyleRange[0] ) );
		}
	}

	private StyleRange createStyleRange( int start, int end ) {
		StyleRange range = new StyleRange();
		range.start = start;
		range.length = end - start;
		range.foreground = highlightColor;
		range.fontStyle = SWT.ITALIC;
		return range;
	}

}
