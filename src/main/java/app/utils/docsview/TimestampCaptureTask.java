/*
 * Background task that writes the clock's current time into slot 0 of an array it shares with its
 * creator, who reads the value back after the task has run.
 */
package app.utils.docsview;

import app.utils.BackgroundTask;
import t3.utils.time.source.TimeSource;

class TimestampCaptureTask extends BackgroundTask {
    final long[] timestamps;
    final TimeSource clock;
    final DocsController controller;

    TimestampCaptureTask(DocsController o, long[] ts, TimeSource c) {
        controller = o;
        timestamps = ts;
        clock = c;
    }

    @Override
    public void runTask() {
        timestamps[0] = clock.now();
    }
}
