package t3.utils.export.wizard;

import java.util.List;
import java.util.Optional;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import org.eclipse.swt.widgets.Control;

import t3.tasks.ui.NameSelector;
import t3.common.save.OperationType;
import t3.tasks.ui.RemoteSaveAction;
import t3.tasks.ui.TaskController;
import t3.remote.RemoteOptions;
import t3.remote.RemoteService;
import t3.remote.RemoteSource;
import t3.utils.export.ValidationRules;
import t3.utils.export.source.ExportSource;

/**
 * Adapts a remote save action to the name selector, listing and finding entries from the export
 * sources.
 */
public final class ArchiveSaveControl implements NameSelector {

    public static ArchiveSaveControl create(Control parent, TaskController controller, Supplier<ExportSource> source) {
        // The source is wrapped as a single-element list and read again on each call, not captured
        // once.
        return new ArchiveSaveControl(parent, controller, () -> List.of(source.get()));
    }

    public static ArchiveSaveControl create(Control parent, TaskController controller, Supplier<ExportSource> source, Supplier<ValidationRules> rules) {
        // Validation against the given rules runs each time readiness is asked.
        return new ArchiveSaveControl(parent, controller, () -> List.of(source.get()), () -> controller.validate(OperationType.SAVE, rules));
    }

    public static NameSelector unsupported(String kind) {
        // Kinds that cannot be saved get a selector that only reports this message.
        String message = kind + " imports can't be saved on Example Cloud. Use a JSON, CSV or BSON archive import.";
        return NameSelector.unsupported(message);
    }

    private final RemoteSaveAction remoteSave;

    public ArchiveSaveControl(Control parent, TaskController controller, Supplier<List<ExportSource>> source) {
        this(parent, controller, source, () -> controller.validate(OperationType.SAVE));
    }

    private ArchiveSaveControl(Control parent, TaskController controller, Supplier<List<ExportSource>> source, BooleanSupplier ready) {
        RemoteSource remote = new RemoteSource();

        // The source supplier is called on every listing and lookup, so a changed source is picked
        // up.
        RemoteService service = new RemoteService(
                () -> remote.listEntries(source.get()),
                name -> remote.findEntry(source.get(), name), new RemoteOptions()
        );

        remoteSave = new RemoteSaveAction(parent, controller, service, ready);
    }

    @Override
    public Optional getSelection() {
        return remoteSave.getSelection();
    }

    @Override
    public void setSelection(String name) {
        remoteSave.setSelection(name);
    }

}
