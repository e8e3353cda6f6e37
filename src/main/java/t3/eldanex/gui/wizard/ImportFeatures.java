/*
 * Static helpers that turn loaded settings into a set of feature areas and remove the areas
 * already present locally.
 */
package t3.eldanex.gui.wizard;

import java.util.EnumSet;
import java.util.Set;

import t3.eldanex.gui.activation.FeatureArea;
import t3.utils.appdata.RegularEditionContents;

public final class ImportFeatures {
  private ImportFeatures() {
  }

  public static Set collectFeatures(RegularEditionContents settings) {
    Set features = EnumSet.noneOf(FeatureArea.class);
    // Mongo and SQL connections both fall under CONNECTIONS, and bookmarks map to QUERIES.
    if (settings.hasConnections() || settings.hasSqlConnections()) {
      features.add(FeatureArea.CONNECTIONS);
    }
    if (settings.hasTasks()) {
      features.add(FeatureArea.TASKS);
    }
    if (settings.hasBookmarks()) {
      features.add(FeatureArea.QUERIES);
    }
    return features;
  }

  public static Set subtractFeatures(Set available, Set installed) {
    // Works on a fresh copy, so neither argument is changed; for example, {CONNECTIONS, TASKS}
    // minus {TASKS} gives {CONNECTIONS}.
    Set features = EnumSet.noneOf(FeatureArea.class);
    features.addAll(available);
    features.removeAll(installed);
    return features;
  }
}
