package app.utils;

import java.lang.reflect.Constructor;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Supplier;

import org.pmw.tinylog.Logger;

import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.ConversionException;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

/**
 * XStream converter for a type whose stored form has versions. The element gets a
 * {@code version} attribute; writing uses the newest registered {@link VersionConverter}, reading the one
 * registered for the stored version (files without the attribute are version 1).
 * <p>
 * The object is written through {@link #wrap(Object)}: a subclass may store a holder of type
 * {@code type} (created with its no-argument constructor when read) in place of the object itself.
 */
public abstract class ConverterBase implements Converter {

	private static final String VERSION_ATTRIBUTE = "version";

	private final Class<?> type;
	/**
	 * Sorted by version number, so lastEntry is the newest version, the one marshal writes.
	 */
	private final TreeMap<Integer, Supplier<VersionConverter>> versions = new TreeMap<>();

	@SuppressWarnings({ "unchecked", "rawtypes" })
	protected ConverterBase(Class<?> type) {
		this.type = type;
		// Called from the constructor, so subclass fields are not yet set; registerConverters must
		// not rely on them.
		registerConverters((Map) versions);
	}

	/** Puts a factory of the {@link VersionConverter} of each stored version, keyed by version number. */
	protected abstract void registerConverters(Map converters);

	@Override
	public boolean canConvert(@SuppressWarnings("rawtypes") Class clazz) {
		return type.equals(clazz);
	}

	/** The object stored in place of {@code o}. */
	protected Object wrap(Object o) {
		return o;
	}

	/** The object that a read holder stands for. */
	protected Object unwrap(Object o) {
		return o;
	}

	@Override
	public void marshal(Object source, HierarchicalStreamWriter writer, MarshallingContext context) {
		// lastEntry is null for an empty map, so at least one version must be registered or
		// marshal fails.
		Map.Entry<Integer, Supplier<VersionConverter>> latest = versions.lastEntry();
		// Written before the version's converter adds children, because an element's attributes
		// must come before its content.
		writer.addAttribute(VERSION_ATTRIBUTE, String.valueOf(latest.getKey()));
		latest.getValue().get().marshal(wrap(source), writer, context);
	}

	@Override
	public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
		String stored = reader.getAttribute(VERSION_ATTRIBUTE);
		// Files without the attribute are read as version 1; an attribute that is not a number
		// throws NumberFormatException.
		int version = stored == null ? 1 : Integer.parseInt(stored);
		Supplier<VersionConverter> factory = versions.get(version);
		// A stored version with no registered factory stops the read.
		if (factory == null) throw new ConversionException("Unknown version " + version + " of " + type.getName());
		VersionConverter converter = factory.get();
		// The holder is created empty and filled field by field, then unwrapped.
		Object target = newInstance();
		while (reader.hasMoreChildren()) {
			reader.moveDown();
			String name = reader.getNodeName();
			// Unknown elements are skipped, so files holding fields this version no longer reads
			// still load.
			if (!converter.unmarshalField(target, name, reader, context))
				Logger.debug("Skipping unknown element {} of {}", name, type.getName());
			// Every moveDown needs its moveUp, or the reader stays inside the child for the next
			// element.
			reader.moveUp();
		}
		return unwrap(target);
	}

	private Object newInstance() {
		try {
			Constructor<?> constructor = type.getDeclaredConstructor();
			// setAccessible lets a private no-argument constructor be used.
			constructor.setAccessible(true);
			return constructor.newInstance();
		} catch (ReflectiveOperationException e) {
			throw new ConversionException("Cannot create " + type.getName(), e);
		}
	}
}
