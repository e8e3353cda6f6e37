/*
 * Fixed set of three feature areas: CONNECTIONS, TASKS and QUERIES, in that declaration order.
 * Each pairs a display label and a one-line description with the icon key UI code shows for it.
 * All three values are set once in the constructor and only read through the getters.
 */
package t3.eldanex.gui.activation;

import t3.utils.gui.icons.IconKey;

/**
 * Feature areas, each with a display name, a description and an icon.
 */
public enum FeatureArea {

  CONNECTIONS("Connections", "MongoDB and SQL connections.", IconKey.OpenConnectionsTreeConnection),
  TASKS("Tasks", "Import, export, migration and other tasks.", IconKey.Tasks),
  QUERIES("Queries", "Queries, aggregations, SQL and IntelliShell scripts.", IconKey.QueryBookmark);

  private final String displayName;

  private final String description;

  private final IconKey icon;

  FeatureArea(String displayName, String description, IconKey icon) {
    this.displayName = displayName;
    this.description = description;
    this.icon = icon;
  }

  public String getDisplayName() {
    return displayName;
  }

  public String getDescription() {
    return description;
  }

  public IconKey getIcon() {
    return icon;
  }
}
