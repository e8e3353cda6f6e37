/*
 * Offers a remote save of an import through the NameSelector interface by handing selection to a
 * RemoteSaveAction. The factories and the public constructor all end in the private constructor. A
 * single source is wrapped into a one-element list. When validation rules are given, saving is
 * ready according to controller.validate with SAVE and those rules; otherwise controller.validate
 * with SAVE alone decides.
 */
package t3.utils.export.wizard;

import java.util.List;
import java.util.Optional;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import org.eclipse.swt.widgets.Control;

import app.lens.ImportAdvisor;
import app.lens.ImportTaskBuilder;
import app.lens.LensService;
import t3.tasks.ui.NameSelector;
import t3.tasks.ui.SaveOption;
import t3.tasks.ui.RemoteSaveAction;
import t3.tasks.ui.TaskController;
import t3.utils.export.ValidationRules;
import t3.utils.export.model.ExportSource;

public final class ArchiveSaveControl implements NameSelector {

    public static ArchiveSaveControl create(Control parent, TaskController controller, Supplier<ExportSource> source) {
        return new ArchiveSaveControl(parent, controller, () -> List.of(source.get()));
    }

    public static ArchiveSaveControl create(Control parent, TaskController controller, Supplier<ExportSource> source, Supplier<ValidationRules> rules) {
        return new ArchiveSaveControl(parent, controller, () -> List.of(source.get()), () -> controller.validate(SaveOption.SAVE, rules));
    }

    /**
     * Returns a plain selector built from a message that names the given kind, instead of a remote
     * save control.
     */
    public static NameSelector unsupported(String kind) {
        String message = kind + " imports can't be saved on Example Cloud. Use a JSON, CSV or BSON archive import.";
        return NameSelector.forName(message);
    }

    private final RemoteSaveAction remoteSave;

    public ArchiveSaveControl(Control parent, TaskController controller, Supplier<List<ExportSource>> source) {
        this(parent, controller, source, () -> controller.validate(SaveOption.SAVE));
    }

    private ArchiveSaveControl(Control parent, TaskController controller, Supplier<List<ExportSource>> source, BooleanSupplier ready) {
        ImportTaskBuilder remote = new ImportTaskBuilder();

        // Both callbacks call source.get() on every use, so error messages and built results
        // follow the sources as they are at that moment.
        LensService service = new LensService(
                () -> remote.getErrorMessage(source.get()),
                name -> remote.buildImportResult(source.get(), name), new ImportAdvisor()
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
