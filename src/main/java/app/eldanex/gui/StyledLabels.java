/*
 * Builds StyledString labels for database, collection, view and bucket names, adding an alias when
 * the application window's fonts object knows one for the connection id, database and name.
 * Overloads taking a MongoServerConnection unwrap its descriptor, and a null connection passes a
 * null descriptor; overloads taking a PermissionChecker never add an alias. Every result comes
 * from StyledStrings.describe with the plain name and the alias or null.
 */
package app.eldanex.gui;

import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.eclipse.jface.viewers.StyledString;

import app.utils.PermissionChecker;
import app.utils.connman.MongoServerConnection;
import app.utils.connman.ConnectionDescriptor;

/**
 * Helper methods for {@link StyledString} labels.
 */
public final class StyledLabels {
  private StyledLabels() {}

  /**
   * Passing a null name looks up the database's own alias.
   */
  public static StyledString styledLabel(final ConnectionDescriptor descriptor,
      final String value) {
    return styled(value, describe(descriptor, value, null));
  }

  public static StyledString styledLabel(final PermissionChecker permissionChecker,
      final String value) {
    return styled(value, null);
  }

  public static StyledString styledLabel(final MongoServerConnection connection, final String value) {
    return styledLabel(connection == null ? null : connection.getDescriptor(), value);
  }

  /**
   * knownName is the database that value belongs to; the alias lookup pairs it with value as the
   * name.
   */
  public static StyledString styledValue(final ConnectionDescriptor descriptor,
      final String knownName, final String value) {
    return styled(value, describe(descriptor, knownName, value));
  }

  public static StyledString styledValue(final PermissionChecker permissionChecker,
      final String knownName, final String value) {
    return styled(value, null);
  }

  public static StyledString styledValue(final MongoServerConnection connection, final String knownName,
      final String value) {
    return styledValue(connection == null ? null : connection.getDescriptor(), knownName, value);
  }

  /**
   * DatabaseInfoBar passes the database name as collection. A null or COLLECTION mode goes through
   * styledValue; other modes build the label from the same descriptor, collection and label.
   */
  public static StyledString typedLabel(final MongoServerConnection connection, final String collection,
      final String label, final TreeNodeType viewMode) {
    if (viewMode == null || viewMode == TreeNodeType.COLLECTION) {
      return styledValue(connection, collection, label);
    } else {
      return styled(label, describe(connection == null ? null : connection.getDescriptor(), collection, label));
    }
  }

  /**
   * Returns a bidirectional map from the connection's database names to the text of their
   * styled labels.
   *
   * @param connection connection
   * @return the map
   */
  public static BiMap labelIndex(final MongoServerConnection connection) {
    // The TreeMap is keyed by label text, so if two names share the same label text only the later
    // one is kept; inverse() then maps each name to its label text. connection must not be null.
    final Map labelMap = new TreeMap();
    for (final String value : connection.getDatabaseNames()) {
      labelMap.put(styledLabel(connection.getDescriptor(), value).getString(),
          value);
    }
    return HashBiMap.create(labelMap).inverse();
  }

  /**
   * The alias the user gave the database (name null) or its collection, view or bucket; null for
   * none. A permission checker knows no connection, so its labels carry no alias.
   */
  private static String describe(final ConnectionDescriptor descriptor, final String database,
      final String name) {
    final AppWindow window = AppWindow.getInstance();
    // No descriptor, window or fonts object means no alias.
    if (descriptor == null || window == null || window.getFonts() == null) {
      return null;
    }
    return window.getFonts().findAlias(descriptor.getId(), database, name);
  }

  private static StyledString styled(final String plain, final String descriptor) {
    return StyledStrings.describe(plain, descriptor);
  }
}
