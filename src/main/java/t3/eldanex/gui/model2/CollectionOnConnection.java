/*
 * Identifies one collection by connection id, database name and collection name, and builds plain
 * and styled display labels from the connection settings that the connection manager finds for
 * that id. Each label is built on first request and cached, and a fixed message is returned while
 * no connection matches the id. The three identifiers round-trip through a map with fixed keys,
 * and equality compares them field by field.
 */
package t3.eldanex.gui.model2;

import com.google.common.base.Objects;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.eclipse.jface.viewers.StyledString;

import app.eldanex.gui.StyledLabels;
import app.utils.connman.MongoConnectionManager;
import app.utils.connman.ConnectionSettings;
import t3.utils.export.DisplayItem;

/**
 * Value object identifying a collection of a database on a connection.
 */
public class CollectionOnConnection {
   final UUID connectionId;
   final String database;
   final String collection;
   /**
    * Both caches start null and are filled on the first successful lookup; nothing resets them, so
    * a later change to the connection's description is not reflected once cached.
    */
   private String cachedLabel;
   private StyledString cachedStyledLabel;

   public CollectionOnConnection() {
      // Sets all three identifiers to null; two such instances are equal to each other under
      // equals.
      this(null, null, null);
   }

   public CollectionOnConnection(UUID connectionId, String database, String collection) {
      this.connectionId = connectionId;
      this.database = database;
      this.collection = collection;
      this.cachedLabel = null;
      this.cachedStyledLabel = null;
   }

   public UUID getConnectionId() {
      return connectionId;
   }

   public String getDatabase() {
      return database;
   }

   public String getCollection() {
      return collection;
   }

   private ConnectionSettings getConnection() {
      return MongoConnectionManager.getInstance().findConnection(connectionId);
   }

   public String getLabel() {
      if (cachedLabel == null) {
         ConnectionSettings cs = getConnection();
         if (cs == null) {
            // Nothing is cached on this path, so the next call looks the connection up again.
            return "Connection no longer exists";
         }

         // For example, a connection described as Local with database shop and collection orders
         // gives "Local > shop > orders".
         cachedLabel = cs.getDescription() + " > " + database + " > " + collection;
      }
      return cachedLabel;
   }

   public StyledString getStyledLabel() {
      if (cachedStyledLabel == null) {
         ConnectionSettings cs = getConnection();
         if (cs == null) {
            return new StyledString("Connection no longer exists");
         }

         cachedStyledLabel = new StyledString(cs.getDescription())
               .append(" > ")
               .append(StyledLabels.styledLabel(cs, database))
               .append(" > ")
               .append(StyledLabels.styledValue(cs, database, collection));
      }
      return cachedStyledLabel;
   }

   public Map toMap() {
      Map map = new HashMap();
      // Keys must match those read by fromMap; the UUID is stored as an object, not as a string.
      map.put("connectionID", connectionId);
      map.put("database", database);
      map.put("collection", collection);
      return map;
   }

   public static CollectionOnConnection fromMap(Map map) {
      // Each cast throws ClassCastException if the stored value has another type, and a missing
      // key gives a null identifier.
      UUID connectionId = (UUID) map.get("connectionID");
      String database = (String) map.get("database");
      String collection = (String) map.get("collection");
      return new CollectionOnConnection(connectionId, database, collection);
   }

   public CollectionOnConnection copy() {
      return new CollectionOnConnection(connectionId, database, collection);
   }

   @Override
   public boolean equals(Object obj) {
      if (obj instanceof CollectionOnConnection) {
         CollectionOnConnection other = (CollectionOnConnection) obj;
         if (connectionId == null
                 && database == null
                 && collection == null
                 && other.connectionId == null
                 && other.database == null
                 && other.collection == null) {
            return true;
         }
         else if (connectionId != null && database != null && collection != null) {
            return connectionId.equals(other.connectionId)
                    && database.equals(other.database)
                    && collection.equals(other.collection);
         }
      }
      return false;
   }

   @Override
   public int hashCode() {
      // Guava's Objects.hashCode accepts null members, so all-null instances hash alike, matching
      // equals for them.
      return Objects.hashCode(connectionId, database, collection);
   }

   public DisplayItem createExporter() {
      return new ExportableCollection(this);
   }
}
