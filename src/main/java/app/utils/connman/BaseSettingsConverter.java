/*
 * Converts a ConnectionDescriptor to and from XML for XStream. marshal writes the id and version
 * attributes, then one text node per value; for a folder it stops after the folder flags.
 * unmarshal gets a SettingsHolder from createHolder, records the stored version, and hands each
 * child node to readNode. After all nodes are read it runs the holder's upgrade and returns the
 * holder's descriptor. Subclasses take part by overriding createHolder and readNode.
 */
package app.utils.connman;

import java.time.Instant;
import java.util.UUID;

import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import org.apache.commons.lang3.StringUtils;

import t3.eldanex.gui.widgets.filter.EldaNexFilter;
import t3.utils.crypto.secret.SecureValue;
import t3.utils.proxy.ProxyType;

/**
 * Stores a connection-list entry: the id and format version as attributes, then one node per
 * value. This class writes and reads what every entry has (name, folder, user, SSH, proxy);
 * subclasses add their own nodes. Unknown nodes are skipped, so newer files still load.
 */
public class BaseSettingsConverter implements Converter, SettingsContainer {

	/** The format version written; SettingsHolder.upgrade runs the steps of older versions. */
	static final int VERSION = 39;

	@Override
	public int getVersion() {
		return VERSION;
	}

	/**
	 * Matches the class exactly, so a subclass of ConnectionDescriptor is not accepted by this
	 * check.
	 */
	@Override
	public boolean canConvert(Class clazz) {
		return ConnectionDescriptor.class.equals(clazz);
	}

	@Override
	public void marshal(Object obj, HierarchicalStreamWriter writer, MarshallingContext context) {
		ConnectionDescriptor d = (ConnectionDescriptor) obj;
		// Attributes go first because XStream writers take attributes only before the element's
		// first child node.
		writer.addAttribute("id", d.getIdString());
		writer.addAttribute("version", String.valueOf(VERSION));
		node(writer, "name", d.getName());
		// No node is written for a null parent, and uuid() also turns a blank value into null on
		// reading.
		if (d.getParentId() != null) {
			node(writer, "parentId", d.getParentId().toString());
		}
		if (d.getParentConnectionId() != null) {
			node(writer, "parentConnectionId", d.getParentConnectionId().toString());
		}
		// Instant.toString gives ISO-8601 text that Instant.parse reads back. A null time is
		// written as "null", which readNode replaces with the current time.
		node(writer, "creationTime", String.valueOf(d.getCreationTime()));
		// A folder stores only its name, parent ids, creation time and the two folder flags; no
		// user, SSH, proxy or filter nodes follow.
		if (d.isFolder()) {
			node(writer, "folder", "true");
			node(writer, "sharedFolder", String.valueOf(d.isSharedFolder()));
			return;
		}
		node(writer, "userName", d.getUserName());
		node(writer, "database", d.getDatabaseName());
		node(writer, "persistPassword", String.valueOf(d.isPersistPassword()));
		node(writer, "useLocalSecrets", String.valueOf(d.isUseLocalSecrets()));
		// Secrets are written only when both flags hold. Without persistPassword nothing is kept,
		// and without useLocalSecrets the descriptor's getters read them from SecretStore.
		if (d.isPersistPassword() && d.isUseLocalSecrets()) {
			secret(writer, context, "userPassword", d.getUserPassword());
			secret(writer, context, "sshPassword", d.getSshPassword());
			secret(writer, context, "sshPrivateKeyPassword", d.getSshPrivateKeyPassword());
		}
		node(writer, "sshEnabled", String.valueOf(d.isSshEnabled()));
		node(writer, "sshHost", d.getSshHost());
		node(writer, "sshPort", String.valueOf(d.getSshPort()));
		node(writer, "sshUserName", d.getSshUserName());
		node(writer, "sshAuthMode", d.getSshAuthMode().name());
		node(writer, "sshPrivateKeyPath", d.getSshPrivateKeyPath());
		node(writer, "useSshPrivateKeyPassword", String.valueOf(d.isUseSshPrivateKeyPassword()));
		node(writer, "proxyType", d.getProxyType().name());
		node(writer, "proxyHost", d.getProxyHost());
		node(writer, "proxyPort", String.valueOf(d.getProxyPort()));
		// An empty filter writes no node, so readNode's visibleDatabases case runs only for a
		// non-empty one, and reads it back as a String[].
		if (!d.getFilterSettings().isEmpty()) {
			writer.startNode("visibleDatabases");
			context.convertAnother(d.getFilterSettings().getDatabaseNames());
			writer.endNode();
		}
	}

	/**
	 * A null value is written as an empty element, so reading gives "" back; the descriptor's
	 * setters map null to "" as well.
	 */
	private static void node(HierarchicalStreamWriter writer, String name, String value) {
		writer.startNode(name);
		writer.setValue(StringUtils.defaultString(value));
		writer.endNode();
	}

	/**
	 * An unset secret writes no node at all, so its setter is never called on reading and the
	 * descriptor keeps whatever value it starts with.
	 */
	private static void secret(HierarchicalStreamWriter writer, MarshallingContext context, String name, SecureValue value) {
		if (value != null && value.isSet()) {
			writer.startNode(name);
			context.convertAnother(value);
			writer.endNode();
		}
	}

	@Override
	public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
		SettingsHolder holder = createHolder(reader.getAttribute("id"));
		String version = reader.getAttribute("version");
		// A missing or non-numeric version becomes 0, so upgrade treats the entry as the oldest
		// format.
		holder.version = StringUtils.isNumeric(version) ? Integer.parseInt(version) : 0;
		// moveDown and moveUp must pair for each child. readNode's false result is not checked
		// here, so an unknown node is stepped over.
		while (reader.hasMoreChildren()) {
			reader.moveDown();
			readNode(reader.getNodeName(), reader, context, holder);
			reader.moveUp();
		}
		// Upgrade runs only after every node is read, so its steps see the complete stored values.
		holder.upgrade();
		return holder.getDescriptor();
	}

	protected SettingsHolder createHolder(String id) {
		return new SettingsHolder(this, id);
	}

	/**
	 * Reads one node into the holder's descriptor; false when the node is not one of this
	 * class's.
	 */
	protected boolean readNode(String nodeName, HierarchicalStreamReader reader, UnmarshallingContext context, SettingsHolder settingsHolder) {
		// An override can handle its own node names and leave the rest to this method. Any name
		// not listed below reaches the default case and gives false.
		ConnectionDescriptor d = settingsHolder.getDescriptor();
		switch (nodeName) {
			case "name" -> d.setName(reader.getValue());
			case "parentId" -> d.setParentId(uuid(reader.getValue()));
			case "parentConnectionId" -> d.setParentConnectionId(uuid(reader.getValue()));
			// An unparseable time, including the "null" written for a missing one, becomes the
			// current time.
			case "creationTime" -> {
				try {
					d.setCreationTime(Instant.parse(reader.getValue()));
				} catch (RuntimeException e) {
					d.setCreationTime(Instant.now());
				}
			}
			// Only "true" changes the flag; "false" or other text leaves the descriptor as it was.
			case "folder" -> {
				if (Boolean.parseBoolean(reader.getValue())) {
					d.setFolder(true);
				}
			}
			case "sharedFolder" -> d.setSharedFolder(Boolean.parseBoolean(reader.getValue()));
			case "userName" -> d.setUserName(reader.getValue());
			case "database" -> d.setDatabaseName(reader.getValue());
			case "persistPassword" -> d.setPersistPassword(Boolean.parseBoolean(reader.getValue()));
			case "useLocalSecrets" -> d.setUseLocalSecrets(Boolean.parseBoolean(reader.getValue()));
			// The secret is a nested structure, not text, so XStream's context converts the child
			// element as a SecureValue.
			case "userPassword" -> d.setUserPassword((SecureValue) context.convertAnother(d, SecureValue.class));
			case "sshPassword" -> d.setSshPasswordSecret((SecureValue) context.convertAnother(d, SecureValue.class));
			case "sshPrivateKeyPassword" -> d.setSshPrivateKeyPasswordSecret((SecureValue) context.convertAnother(d, SecureValue.class));
			case "sshEnabled" -> d.setSshEnabled(Boolean.parseBoolean(reader.getValue()));
			case "sshHost" -> d.setSshHost(reader.getValue());
			// This is the String overload of setSshPort, so blank or invalid text falls back to
			// port 22.
			case "sshPort" -> d.setSshPort(reader.getValue());
			case "sshUserName" -> d.setSshUserName(reader.getValue());
			case "sshAuthMode" -> {
				try {
					d.setSshAuthMode(AuthMode.valueOf(reader.getValue()));
				} catch (IllegalArgumentException e) {
					d.setSshAuthMode(AuthMode.SSH_USER_AND_PASSWORD);
				}
			}
			case "sshPrivateKeyPath" -> d.setSshPrivateKeyPath(reader.getValue());
			case "useSshPrivateKeyPassword" -> d.setUseSshPrivateKeyPassword(Boolean.parseBoolean(reader.getValue()));
			case "proxyType" -> {
				try {
					d.setProxyType(ProxyType.valueOf(reader.getValue()));
				} catch (IllegalArgumentException e) {
					d.setProxyType(ProxyType.NONE);
				}
			}
			case "proxyHost" -> d.setProxyHost(reader.getValue());
			// isNumeric rejects a sign and empty text, so "-1" and "" both give port 0, the same
			// as no proxy port.
			case "proxyPort" -> d.setProxyPort(StringUtils.isNumeric(reader.getValue()) ? Integer.parseInt(reader.getValue()) : 0);
			case "visibleDatabases" -> d.setFilterSettings(new EldaNexFilter((String[]) context.convertAnother(d, String[].class)));
			default -> {
				return false;
			}
		}
		return true;
	}

	/**
	 * Blank text gives null and other text is trimmed. Malformed non-blank text makes
	 * UUID.fromString throw IllegalArgumentException, which is not caught here.
	 */
	private static UUID uuid(String value) {
		return StringUtils.isBlank(value) ? null : UUID.fromString(value.trim());
	}
}
