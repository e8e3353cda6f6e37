package eldanex.gui.datamasking.datamaskinggui.datamaskingtab;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import app.utils.ChangeObserver;

/**
 * The connections of a masking task, source and target, and the listeners told when any of its
 * units changes.
 */
public class CopyTaskContext implements ChangeObserver {

    /**
     * Package-private so MaskingJob can read the raw ids. Either may be null when no connection
     * was chosen.
     */
    UUID sourceConnection;
    UUID targetConnection;

    /** Whether a unit may write into its own source collection. */
    private boolean mirroredAllowed;

    private final List<Runnable> listeners = new ArrayList<>();

    public CopyTaskContext(UUID sourceConnection, UUID targetConnection) {
        this.sourceConnection = sourceConnection;
        this.targetConnection = targetConnection;
    }

    public UUID getSourceConnection() {
        return sourceConnection;
    }

    public UUID getTargetConnection() {
        return targetConnection;
    }

    public void setTargetConnection(UUID targetConnection) {
        this.targetConnection = targetConnection;
    }

    public boolean isMirroredAllowed() {
        return mirroredAllowed;
    }

    public void setMirroredAllowed(boolean mirroredAllowed) {
        this.mirroredAllowed = mirroredAllowed;
    }

    public void addListener(Runnable listener) {
        listeners.add(listener);
    }

    /**
     * The source of the change is ignored; every listener runs, in the order it was added.
     */
    @Override
    public void onChanged(Object source) {
        // Iterates over a copy, so a listener that adds listeners while being notified does not
        // break the loop.
        for (Runnable listener : new ArrayList<>(listeners)) {
            listener.run();
        }
    }
}
