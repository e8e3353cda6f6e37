package t3.utils.gui.prefs.dialog.colors.model;

import java.util.EnumMap;
import java.util.Map;

import org.eclipse.swt.graphics.RGB;

import t3.utils.document.FieldType;

/**
 * The colours a view shows the values of each data type in, and whether it shows them at all.
 */
public class DataTypeView {

	private boolean colorsEnabled = true;
	private final Map<FieldType, RGB> colors = new EnumMap<>(FieldType.class);

	public DataTypeView() {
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

	public boolean isColorsEnabled() {
		return colorsEnabled;
	}

	public void setColorsEnabled(boolean colorsEnabled) {
		this.colorsEnabled = colorsEnabled;
	}

	/** The colour of the type; black for types without one. */
	public TypeColor colorOf(FieldType type) {
		return new TypeColor(colors.getOrDefault(type, new RGB(0, 0, 0)));
	}

	public void setColor(FieldType type, RGB rgb) {
		colors.put(type, rgb);
	}

	/** The colours by type. */
	public Map<FieldType, RGB> getDefinitions() {
		return colors;
	}

	/** One type's colour. */
	public record TypeColor(RGB rgb) {
		public RGB getRGB() {
			return rgb;
		}
	}
}
