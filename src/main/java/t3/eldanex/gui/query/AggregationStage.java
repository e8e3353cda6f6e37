package t3.eldanex.gui.query;

import java.util.ArrayList;
import java.util.List;

/**
 * One stage of a pipeline in the Aggregation Editor: its operator (such as "$match"), the text of
 * its document as the user wrote it, an optional display name, and whether it takes part in the
 * pipeline.
 */
public class AggregationStage {

	/** How a display name is kept in a stage's text in scripts: the first line. */
	static final String NAME_PREFIX = "// _NAME:";

	/** One line of a stage's text. */
	public static final class DetailLine {
		public final String text;

		DetailLine(String text) {
			this.text = text;
		}
	}

	/** The stage's number in the pipeline, from 1, counting excluded stages too. */
	int number;

	private String operatorName;
	private String stageText;
	private String displayName;
	private boolean enabled;
	private boolean locked;

	/**
	 * A stage from its operator and text; a first text line "// _NAME: name" gives its display
	 * name.
	 */
	public AggregationStage(String operatorName, String text, boolean enabled) {
		this.operatorName = operatorName;
		this.enabled = enabled;
		setStageText(text);
	}

	/** A copy with the same operator, text, name and state, not yet numbered. */
	public AggregationStage copy() {
		AggregationStage copy = new AggregationStage(operatorName, stageText, enabled);
		// Set after construction, so the original's name replaces any name the constructor reads
		// from the text; number stays 0.
		copy.displayName = displayName;
		copy.locked = locked;
		return copy;
	}

	public String getOperatorName() {
		return operatorName;
	}

	public void setOperatorName(String operatorName) {
		this.operatorName = operatorName;
	}

	public String getStageText() {
		return stageText;
	}

	/** Sets the text; a first line "// _NAME: name" is taken off as the display name. */
	public void setStageText(String text) {
		String value = text == null ? "" : text;
		// The prefix must start the text exactly. "// _NAME: Filter\n{ }" gives the name "Filter"
		// and the text "{ }"; without a newline the whole text is the name and the text becomes
		// empty. Text without the prefix leaves the old name in place.
		if (value.startsWith(NAME_PREFIX)) {
			int end = value.indexOf('\n');
			// strip also drops a "\r" left by a "\r\n" line end; an empty name stays "" here,
			// unlike in setDisplayName.
			displayName = (end < 0 ? value.substring(NAME_PREFIX.length()) : value.substring(NAME_PREFIX.length(), end)).strip();
			value = end < 0 ? "" : value.substring(end + 1);
		}
		this.stageText = value;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName == null || displayName.isBlank() ? null : displayName.strip();
	}

	/** The lines of the stage's text. */
	public List<DetailLine> getDetailLines() {
		List<DetailLine> lines = new ArrayList<>();
		// The limit -1 keeps trailing empty lines: "a\n" gives two lines and "" gives one empty
		// line.
		for (String line : stageText.split("\r?\n", -1)) {
			lines.add(new DetailLine(line));
		}
		return lines;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	/** A locked stage keeps whether it is included or excluded. */
	public boolean isLocked() {
		return locked;
	}

	public void setLocked(boolean locked) {
		this.locked = locked;
	}

	public int getNumber() {
		return number;
	}

	/** The place of the stage in the pipeline, from 0, counting excluded stages too. */
	public int getPosition() {
		return number - 1;
	}

	/** The same as {@link #getPosition()}. */
	public int getIndex() {
		return number - 1;
	}

	@Override
	public String toString() {
		return number + " " + operatorName + (displayName == null ? "" : " (" + displayName + ")");
	}
}
