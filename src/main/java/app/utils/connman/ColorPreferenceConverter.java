/*
 * Converts a ColorPreferenceStore to and from XML: an optional lastUsed attribute, an optional
 * default node, and a color node with a key attribute for each map entry. Reading fills a new
 * store node by node, and any other node name is stepped over.
 */
package app.utils.connman;

import java.time.Instant;
import java.util.Map;

import org.eclipse.swt.graphics.RGB;

import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

/**
 * Stores a ColorPreferenceStore ("CPS"): when it was last used, its default colour and its
 * colours by key, each colour as "r,g,b".
 */
public class ColorPreferenceConverter implements Converter {

	@Override
	public boolean canConvert(Class type) {
		return ColorPreferenceStore.class.equals(type);
	}

	@Override
	public void marshal(Object source, HierarchicalStreamWriter writer, MarshallingContext context) {
		ColorPreferenceStore store = (ColorPreferenceStore) source;
		// The attribute is written before any child node, as XStream writers require.
		if (store.lastUsed != null) {
			writer.addAttribute("lastUsed", store.lastUsed.toString());
		}
		if (store.defaultColor != null) {
			writer.startNode("default");
			writer.setValue(text(store.defaultColor));
			writer.endNode();
		}
		for (Map.Entry<String, RGB> entry : store.colorMap.entrySet()) {
			writer.startNode("color");
			writer.addAttribute("key", entry.getKey());
			writer.setValue(text(entry.getValue()));
			writer.endNode();
		}
	}

	/**
	 * For example, RGB(255,128,0) becomes "255,128,0".
	 */
	private static String text(RGB rgb) {
		return rgb.red + "," + rgb.green + "," + rgb.blue;
	}

	@Override
	public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
		ColorPreferenceStore store = new ColorPreferenceStore();
		String lastUsed = reader.getAttribute("lastUsed");
		if (lastUsed != null) {
			// Malformed text makes Instant.parse throw a DateTimeParseException, which is not
			// caught here.
			store.lastUsed = Instant.parse(lastUsed);
		}
		while (reader.hasMoreChildren()) {
			reader.moveDown();
			RGB rgb = parse(reader.getValue());
			// The default colour is assigned even when parse gave null, whereas a color node with
			// bad text is skipped.
			if ("default".equals(reader.getNodeName())) {
				store.defaultColor = rgb;
			} else if ("color".equals(reader.getNodeName()) && rgb != null) {
				store.colorMap.put(reader.getAttribute("key"), rgb);
			}
			reader.moveUp();
		}
		return store;
	}

	/** "r,g,b"; null for anything else. */
	private static RGB parse(String text) {
		// Null text and text without exactly three parts ("1,2") give null. Non-numbers fail with
		// NumberFormatException, and SWT's RGB rejects values outside 0 to 255 ("300,0,0") with
		// IllegalArgumentException, so both also give null.
		String[] parts = text == null ? new String[0] : text.split(",");
		if (parts.length != 3) {
			return null;
		}
		try {
			return new RGB(Integer.parseInt(parts[0].trim()), Integer.parseInt(parts[1].trim()), Integer.parseInt(parts[2].trim()));
		} catch (IllegalArgumentException e) {
			return null;
		}
	}
}
