package t3.eldanex.gui.datamasking.datamaskinggui.control;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;

import eldanex.gui.datamasking.datamaskinggui.datamaskingtab.MaskingEvent;

/** Passes the events of the masking rule editor's widgets to the editor. */
public class MaskingController {

    private final List<BiConsumer<MaskingEvent, Object>> handlers = new ArrayList<>();

    public void addHandler(BiConsumer<MaskingEvent, Object> handler) {
        handlers.add(handler);
    }

    /**
     * @param event what happened.
     * @param data what it happened to, or null.
     */
    public void handleEvent(MaskingEvent event, Object data) {
        // Iterates over a copy, so a handler may add handlers without a
        // ConcurrentModificationException. Handlers added this way are called from the next event
        // on.
        for (BiConsumer<MaskingEvent, Object> handler : new ArrayList<>(handlers)) {
            handler.accept(event, data);
        }
    }
}
