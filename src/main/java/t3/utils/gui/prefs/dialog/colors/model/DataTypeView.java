package t3.utils.gui.prefs.dialog.colors.model;

import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.swt.graphics.RGB;

import t3.utils.document.FieldType;
import t3.utils.gui.preferences.dialog.pages.colors.EditorKind;

/**
 * The colours a view shows the values of each data type in (or, for the JSON view and the editors,
 * each part of the text: {@link EditorKind}), and whether it shows them at all.
 */
public class DataTypeView {

	private boolean colorsEnabled = true;
	/**
	 * Insertion order is kept, so toMap writes the entries in the order they were put. Keys are
	 * FieldType or EditorKind constants.
	 */
	private final Map<Enum<?>, RGB> colors = new LinkedHashMap<>();

	public DataTypeView() {
		// The number variants share one colour. Types not listed here show black through getColor.
		colors.put(FieldType.STRING, new RGB(0x20, 0x7a, 0x20));
		colors.put(FieldType.NUMBER, new RGB(0x1f, 0x4e, 0xb4));
		colors.put(FieldType.NUMBER_INT, new RGB(0x1f, 0x4e, 0xb4));
		colors.put(FieldType.NUMBER_LONG, new RGB(0x1f, 0x4e, 0xb4));
		colors.put(FieldType.NUMBER_DECIMAL, new RGB(0x1f, 0x4e, 0xb4));
		colors.put(FieldType.BOOLEAN, new RGB(0x9b, 0x3b, 0x9b));
		colors.put(FieldType.DATE, new RGB(0xb0, 0x60, 0x00));
		colors.put(FieldType.OBJECT_ID, new RGB(0x80, 0x80, 0x80));
		colors.put(FieldType.NULL, new RGB(0xa0, 0x20, 0x20));
	}

	/** The default colours of the data types (table and tree view). */
	public static DataTypeView defaultForDataTypes() {
		return new DataTypeView();
	}

	/** The default colours of the JSON view and the editors. */
	public static DataTypeView defaultForEditors() {
		DataTypeView view = new DataTypeView();
		// The data-type defaults are dropped, so this view holds only EditorKind keys.
		view.colors.clear();
		for (EditorKind kind : EditorKind.values()) {
			view.colors.put(kind, kind.getDefaultColor());
		}
		return view;
	}

	/**
	 * The colours stored by {@link #toMap()}: constant name to "#rrggbb". Names that are neither a
	 * data type nor an editor part, and values that are no colour, are skipped.
	 */
	public static DataTypeView fromMap(Map<?, ?> map) {
		DataTypeView view = new DataTypeView();
		// With nothing saved the result has the data-type defaults, even when editor colours are
		// expected.
		if (map == null || map.isEmpty()) {
			return view;
		}
		// Once anything is saved, only its valid entries remain, and types it lacks show black.
		view.colors.clear();
		for (Map.Entry<?, ?> entry : map.entrySet()) {
			Enum<?> key = keyOf(String.valueOf(entry.getKey()));
			RGB rgb = parse(String.valueOf(entry.getValue()));
			if (key != null && rgb != null) {
				view.colors.put(key, rgb);
			}
		}
		return view;
	}

	private static Enum<?> keyOf(String name) {
		// EditorKind is searched first, so a name found in both enums would map to the editor
		// part.
		for (EditorKind kind : EditorKind.values()) {
			if (kind.name().equals(name)) return kind;
		}
		for (FieldType type : FieldType.values()) {
			if (type.name().equals(name)) return type;
		}
		return null;
	}

	private static RGB parse(String value) {
		// Exactly six hex digits must follow '#'. "#fff", "#ffffff80" and a null value (turned
		// into "null" by String.valueOf) are rejected.
		if (value == null || !value.matches("#[0-9a-fA-F]{6}")) {
			return null;
		}
		int rgb = Integer.parseInt(value.substring(1), 16);
		// E.g. "#207a20" gives 0x207a20, that is red 32, green 122, blue 32.
		return new RGB((rgb >> 16) & 0xff, (rgb >> 8) & 0xff, rgb & 0xff);
	}

	/** The colours as constant name to "#rrggbb", the form the settings files keep. */
	public Map<String, String> toMap() {
		Map<String, String> map = new LinkedHashMap<>();
		// The hex is written in lower case and read back by parse unchanged.
		colors.forEach((key, rgb) -> map.put(key.name(), String.format("#%02x%02x%02x", rgb.red, rgb.green, rgb.blue)));
		return map;
	}

	public boolean isColorsEnabled() {
		return colorsEnabled;
	}

	public void setColorsEnabled(boolean colorsEnabled) {
		this.colorsEnabled = colorsEnabled;
	}

	/** The colour of the type; black for types without one. */
	public TypeColor colorOf(FieldType type) {
		return new TypeColor(getColor(type));
	}

	/** The colour of a data type or editor part; black for one without a colour. */
	public RGB getColor(Enum<?> key) {
		// Each miss returns a new black RGB and does not add it to the map.
		return colors.getOrDefault(key, new RGB(0, 0, 0));
	}

	public void setColor(Enum<?> key, RGB rgb) {
		colors.put(key, rgb);
	}

	/** Takes the colours and the on/off state of another view. */
	public void setColors(DataTypeView other) {
		colors.clear();
		// The map entries are copied, but the RGB objects are shared with the other view.
		colors.putAll(other.colors);
		colorsEnabled = other.colorsEnabled;
	}

	/** A copy that can be edited without changing this one. */
	public DataTypeView copy() {
		// The constructor's defaults are replaced by setColors.
		DataTypeView copy = new DataTypeView();
		copy.setColors(this);
		return copy;
	}

	/** The colours by type. */
	public Map<Enum<?>, RGB> getDefinitions() {
		// This is the live map: changes made through it change this view.
		return colors;
	}

	/** One type's colour. */
	public record TypeColor(RGB rgb) {
		public RGB getRGB() {
			return rgb;
		}
	}
}
