package t3.utils.connman.storage;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import com.thoughtworks.xstream.XStream;

import app.utils.Serializer;
import app.utils.connman.BaseSettingsConverter;
import app.utils.connman.ConnectionDescriptor;

/**
 * Reads a saved connection list (the XStream form the connection lists are kept in), for example
 * the desktop edition's. It only reads.
 */
public class ConnectionsReader {

	/** The file of a connections folder that holds the list. */
	public static final String FILE_NAME = "3t.connectionmanager.connections";

	/**
	 * Readings add up, so reading two sources gives the connections of both.
	 */
	private final List<ConnectionDescriptor> connections = new ArrayList<>();

	/** Reads the list file of a connections folder. */
	public ConnectionsReader fromFile(Path folder) throws IOException {
		// A folder without the list file throws an IOException.
		try (InputStream in = Files.newInputStream(folder.resolve(FILE_NAME))) {
			read(in);
		}
		return this;
	}

	/** Reads a list kept as one block of bytes. */
	public ConnectionsReader fromBytes(byte[] bytes) {
		read(new ByteArrayInputStream(bytes));
		return this;
	}

	private void read(InputStream in) {
		XStream xstream = Serializer.createXStream();
		xstream.registerConverter(new BaseSettingsConverter());
		// Elements named "CIfolder" are read as ConnectionDescriptor.
		xstream.alias("CIfolder", ConnectionDescriptor.class);
		Object stored = xstream.fromXML(in);
		// When the top-level object is not a list, nothing is read and no error is raised.
		if (stored instanceof List<?> list) {
			for (Object entry : list) {
				// Only the top-level entries of the list are looked at; folders and entries of
				// other types are dropped.
				if (entry instanceof ConnectionDescriptor descriptor && !descriptor.isFolder()) {
					connections.add(descriptor);
				}
			}
		}
	}

	/** The connections read (folders are left out). */
	public List<ConnectionDescriptor> getConnections() {
		// This is the reader's own list, not a copy.
		return connections;
	}
}
