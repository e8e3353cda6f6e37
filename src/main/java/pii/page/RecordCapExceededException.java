package pii.page;

import java.io.IOException;

/** Signals that a record went over a cap; carries no stack trace. */
final class RecordCapExceededException extends IOException {
    RecordCapExceededException() {
        // The cause is null, so the message alone identifies the cap.
        super("Record above a cap", null);
    }

    @Override
    public synchronized Throwable fillInStackTrace() {
        return this;
    }
}
