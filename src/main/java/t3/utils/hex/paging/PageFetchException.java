package t3.utils.hex.paging;

/**
 * A page failure that the fetcher reports as it is, without wrapping it.
 */
public class PageFetchException extends RuntimeException {

    /**
     * wrapException passes this exception to the listener unwrapped, so its message is shown as
     * given.
     */
    public PageFetchException(final String message, final Throwable cause) {
        super(message, cause);
    }

}
