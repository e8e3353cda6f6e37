/*
 * Lets XStream store a read preference tag as a single element with name and value attributes and
 * build it back from them. canConvert decides which objects reach marshal, and unmarshal reverses
 * marshal.
 */
package app.utils.connman;

import com.mongodb.Tag;
import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

/**
 * Stores a read preference tag ("CIReadPreferenceTag") as its name and value attributes.
 */
public class ReadPreferenceTagConverter implements Converter {

	@Override
	public boolean canConvert(Class type) {
		// Only the exact Tag class matches, not subclasses.
		return Tag.class.equals(type);
	}

	@Override
	public void marshal(Object source, HierarchicalStreamWriter writer, MarshallingContext context) {
		Tag tag = (Tag) source;
		writer.addAttribute("name", tag.getName());
		writer.addAttribute("value", tag.getValue());
	}

	@Override
	public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
		// Reads the same two attribute names that marshal writes.
		return new Tag(reader.getAttribute("name"), reader.getAttribute("value"));
	}
}
