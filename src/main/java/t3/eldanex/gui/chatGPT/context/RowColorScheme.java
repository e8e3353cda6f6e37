package t3.eldanex.gui.chatGPT.context;

import org.eclipse.swt.graphics.Color;

/** Background and foreground colours of a tree row, selected or not. */
record RowColorScheme(Color selectedBackground, Color background, Color selectedForeground, Color foreground) {

	Color getBackground(boolean selected) {
		return selected ? selectedBackground : background;
	}

	Color getForeground(boolean selected) {
		return selected ? selectedForeground : foreground;
	}
}
