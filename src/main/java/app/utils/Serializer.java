package app.utils;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.lang.reflect.Modifier;

import org.pmw.tinylog.Logger;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.converters.collections.CollectionConverter;
import com.thoughtworks.xstream.converters.collections.MapConverter;

/**
 * The XStream set up for the program's stored data (settings files, saved state, exported
 * objects): the program's own types are allowed, and every class that keeps its stored names in a
 * static {@code registerConverters(XStream)} method gets to register its aliases and converters.
 */
public final class Serializer {

	/** Classes with a static registerConverters(XStream) method. */
	private static final String[] CONVERTER_OWNERS = {
			"t3.eldanex.gui.model.ScriptJob",
			"t3.utils.document.DocumentAttribute",
			"t3.utils.document.MessageNode",
			"t3.utils.document.DocumentNode",
			"t3.utils.export.source.SerializableExportSource",
			"app.eldanex.gui.IndexHintComposite2",
			"app.utils.docsview.ViewLevelPath",
			"app.utils.docsview.DocsTreeViewState",
			"app.utils.docsview.DocsTableViewState",
			"app.utils.connman.ColorPreferenceStore",
			"app.utils.connman.ConnectionUtils",
	};

	/** Packages whose types may be read back. */
	private static final String[] ALLOWED_TYPES = {
			"app.**", "t3.**", "tree.**", "eldanex.**", "history.**", "pii.**", "audit.**",
			"org.bson.**", "com.google.common.collect.**",
	};

	/**
	 * Volatile so that getXStream's unlocked read sees a fully built instance.
	 */
	private static volatile XStream shared;

	private Serializer() {
	}

	/** A new XStream with the program's types allowed and all converters registered. */
	public static XStream createXStream() {
		XStream xstream = new XStream();
		// The standard JDK types (strings, numbers, dates, collections, maps ...) come from XStream's default set.
		xstream.allowTypesByWildcard(ALLOWED_TYPES);
		// Types named in the XML are loaded through the class loader that loaded Serializer.
		xstream.setClassLoader(Serializer.class.getClassLoader());
		// The JDK's unmodifiable collections (Collections.emptyMap(), List.of(), Stream.toList() ...)
		// are closed to reflection on current JVMs: they are written as plain collections and read
		// back as modifiable ones.
		xstream.registerConverter(new MapConverter(xstream.getMapper()) {
			@Override
			public boolean canConvert(Class type) {
				// Only non-public java.util maps such as Collections.emptyMap(); public maps keep
				// XStream's own converters.
				return isClosedJdkType(type) && Map.class.isAssignableFrom(type);
			}

			@Override
			protected Object createCollection(Class type) {
				// A LinkedHashMap keeps the order the entries were written in.
				return new LinkedHashMap<>();
			}
		});
		xstream.registerConverter(new CollectionConverter(xstream.getMapper()) {
			@Override
			public boolean canConvert(Class type) {
				return isClosedJdkType(type) && Collection.class.isAssignableFrom(type);
			}

			@Override
			protected Object createCollection(Class type) {
				// Sets come back as LinkedHashSet and all else as ArrayList, both in written
				// order. List.of(1, 2) reads back as an ArrayList [1, 2].
				return Set.class.isAssignableFrom(type) ? new LinkedHashSet<>() : new ArrayList<>();
			}
		});
		// The owners register after the two converters above, in the order of CONVERTER_OWNERS.
		for (String owner : CONVERTER_OWNERS) register(xstream, owner);
		return xstream;
	}

	private static boolean isClosedJdkType(Class<?> type) {
		// startsWith also takes in subpackages such as java.util.concurrent.
		return type != null && type.getName().startsWith("java.util.") && !Modifier.isPublic(type.getModifiers());
	}

	private static void register(XStream xstream, String owner) {
		Class<?> type;
		try {
			// Loading by name runs the class's static initialisers.
			type = Class.forName(owner, true, Serializer.class.getClassLoader());
		} catch (ClassNotFoundException e) {
			// A class that is not found is skipped, and the XStream is built without its names.
			Logger.debug("{} is not part of this build; its stored names are not registered", owner);
			return;
		}
		try {
			Method method = type.getDeclaredMethod("registerConverters", XStream.class);
			// A non-static method of that name is skipped without a message.
			if (!Modifier.isStatic(method.getModifiers())) return;
			// Lets a private registerConverters be called.
			method.setAccessible(true);
			method.invoke(null, xstream);
		} catch (ReflectiveOperationException e) {
			// A class that is found but lacks the method, or whose method throws, stops
			// createXStream.
			throw new IllegalStateException("Cannot register the converters of " + owner, e);
		}
	}

	/** The shared XStream (created on first use). */
	public static XStream getXStream() {
		XStream result = shared;
		// Double-checked: only the first use takes the lock, and the instance is built once.
		if (result == null) {
			synchronized (Serializer.class) {
				if (shared == null) shared = createXStream();
				result = shared;
			}
		}
		return result;
	}

	public static XStream getInstance() {
		return getXStream();
	}

	public static String toXML(Object object) {
		return getXStream().toXML(object);
	}

	public static void toXML(Object object, OutputStream out) {
		getXStream().toXML(object, out);
	}

	public static Object fromXML(String xml) {
		return getXStream().fromXML(xml);
	}

	public static Object fromXML(InputStream in) {
		return getXStream().fromXML(in);
	}
}
