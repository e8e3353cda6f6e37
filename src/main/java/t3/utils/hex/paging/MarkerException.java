package t3.utils.hex.paging;

/**
 * A lightweight exception, without stack trace or suppressed exceptions, used
 * as the failure of preset page results.
 */
final class MarkerException extends Exception {

    MarkerException(final String outcome) {
        // No stack trace or suppression, so one shared instance can be reused by static results.
        super(outcome, null, false, false);
    }

}
