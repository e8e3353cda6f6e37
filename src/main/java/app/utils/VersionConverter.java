package app.utils;

import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

/**
 * One stored version of an object's fields, used by {@link ConverterBase}: writes all fields and
 * reads them back one element at a time.
 */
public interface VersionConverter {

	/** Writes the fields of {@code target} as child elements. */
	void marshal(Object target, HierarchicalStreamWriter writer, MarshallingContext context);

	/**
	 * Reads the element {@code fieldName} (the reader stands on it) into {@code target}.
	 *
	 * @return false if the element is not one of this version's fields
	 */
	boolean unmarshalField(Object target, String fieldName, HierarchicalStreamReader reader,
			UnmarshallingContext context);
}
