package t3.utils.gui.connection;

/**
 * Returns the object wrapped in a context (potentially enriched with errors informations)
 */
public interface PayloadProvider {

    /**
     * @return The object wrapped in a context enriched with errors informations if any
     */
    ErrorContext payload();
}
