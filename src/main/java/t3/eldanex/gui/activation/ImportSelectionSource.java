package t3.eldanex.gui.activation;

import java.util.Set;

/**
 * Source of the user's selection of settings to import.
 */
public interface ImportSelectionSource {
    /**
     * @return the features selected for import
     */
    Set getSelectedCategories();
}
