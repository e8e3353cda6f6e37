package t3.utils.resources;

/**
 * Anchor class for reading the program's bundled resources by their absolute path.
 */
public final class Resources {

    /**
     * Private: the class is an anchor and has no instances.
     */
    private Resources() {
    }
}
