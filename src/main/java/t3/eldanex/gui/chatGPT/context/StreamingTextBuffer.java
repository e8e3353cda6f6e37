/*
 * Gathers streamed text chunks and hands the growing text to the conversation transcript on the UI
 * thread. Each append stores the full text so far in pendingText and schedules a flush through
 * SwtUtils.asyncExec only when none is already pending, so many quick chunks cost one UI update. A
 * flush shows the latest text only while the request token is still current and the panel is not
 * disposed.
 */
package t3.eldanex.gui.chatGPT.context;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import t3.utils.swt.SwtUtils;

final class StreamingTextBuffer {
    private final StringBuffer buffer;
    private final AtomicReference<String> pendingText;
    private final AtomicBoolean flushScheduled;
    private final AtomicBoolean finished;
    private final t3.eldanex.gui.chatGPT.model.RequestToken gate;
    final GlobalAiConversation panel;

    StreamingTextBuffer(GlobalAiConversation panel, t3.eldanex.gui.chatGPT.model.RequestToken token) {
        this.panel = panel;
        this.buffer = new StringBuffer();
        this.pendingText = new AtomicReference<>();
        this.flushScheduled = new AtomicBoolean(false);
        this.finished = new AtomicBoolean(false);
        this.gate = token;
    }

    final void markFinished() {
        this.finished.set(true);
    }

    final String getText() {
        return this.buffer.toString();
    }

    final void append(String text) {
        if (text != null && !text.isEmpty()) {
            this.buffer.append(text);
            // The whole text is stored before scheduling, so a flush always shows every chunk
            // appended up to then.
            this.pendingText.set(this.buffer.toString());
            if (this.flushScheduled.compareAndSet(false, true)) {
                SwtUtils.asyncExec(this.panel.inputPanel, this::flush);
            }

        } else {
            return;
        }
    }

    private void flush() {
        // The flag is reset first, so an append arriving during this flush schedules a new one.
        this.flushScheduled.set(false);
        if (this.gate.isCurrent(this.panel.requestCounter) && !this.panel.isDisposed.getAsBoolean()) {
            String text = this.pendingText.get();
            if (text == null) {
                return;
            }
            // startStream runs once, on the first shown chunk; markFinished before that skips
            // it.
            if (this.finished.compareAndSet(false, true)) {
                this.panel.transcript.startStream();
            }
            this.panel.transcript.updateStream(text);

        } else {
            return;
        }
    }
}
