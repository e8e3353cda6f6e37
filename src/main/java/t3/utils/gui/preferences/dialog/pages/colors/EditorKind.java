package t3.utils.gui.preferences.dialog.pages.colors;

import org.eclipse.swt.graphics.RGB;

/**
 * The parts of the text in the JSON view and the editors that get a colour of their own.
 */
public enum EditorKind {
	/**
	 * name() is the key under which the settings store each colour, so a renamed constant loses
	 * its saved colour and shows black.
	 */
	KEY("Field name", new RGB(0x88, 0x11, 0x88)),
	TEXT("String", new RGB(0x20, 0x7a, 0x20)),
	NUMERIC("Number", new RGB(0x1f, 0x4e, 0xb4)),
	KEYWORD("true, false, null", new RGB(0x9b, 0x3b, 0x9b)),
	CALL("Type constructor (ObjectId, ISODate, ...)", new RGB(0xb0, 0x60, 0x00)),
	COMMENT("Comment", new RGB(0x80, 0x80, 0x80)),
	BRACKET("Brackets and punctuation", new RGB(0x24, 0x24, 0x24));

	private final String description;
	private final RGB defaultColor;

	EditorKind(String description, RGB defaultColor) {
		this.description = description;
		this.defaultColor = defaultColor;
	}

	public String getDescription() {
		return description;
	}

	public RGB getDefaultColor() {
		return defaultColor;
	}
}
