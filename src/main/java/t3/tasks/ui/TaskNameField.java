/*
 * Lets a user pick a task name through a RemoteSaveAction panel, and every NameSelector query is
 * delegated to that panel. The constructor wires the panel to a LensService, which validates and
 * builds against the current collection request. It also wires a SaveContext whose check step asks
 * the NameProvider for a name. A name picked there is kept in selectedName and is what the build
 * step uses, so building reads whichever name the check last stored.
 */
package t3.tasks.ui;

import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import org.eclipse.swt.widgets.Control;

import t3.lens.LensRequest;
import app.lens.LensResult;
import app.lens.LensService;
import app.lens.RemoteSender;
import app.lens.ViewCreationValidator;
import app.lens.ViewNotes;
import t3.utils.swt.SwtUtils;

/**
 * Name selector for task names, backed by a {@link ViewCreationValidator}.
 */
public final class TaskNameField implements NameSelector {

    /**
     * Typed as raw; every use casts the value to LensRequest.
     */
    private final Supplier collectionSupplier;
    private final ViewCreationValidator taskStore;
    private final NameProvider nameValidator;
    private final RemoteSaveAction panel;
    /**
     * Null until checkCollection stores a pick; a later cancelled pick leaves the previous name in
     * place.
     */
    private String selectedName;

    /**
     * Uses an existing-name supplier that always yields null.
     */
    public TaskNameField(Control attachControl, Supplier collectionSupplier) {
        this(attachControl, collectionSupplier, () -> null);
    }

    public TaskNameField(Control attachControl,
                         Supplier collectionSupplier,
                         Supplier existingNameSupplier) {
        // Default wiring: a fresh ViewCreationValidator, the default sender, a target for the control, and an
        // executor that runs commands asynchronously on the control's display.
        this(attachControl, collectionSupplier, new TaskModelFactory(new ViewCreationValidator(),
                NameProvider.create(attachControl, existingNameSupplier),
                RemoteSender.getInstance(),
                RemoteSaveTarget.forControl(attachControl),
                command -> SwtUtils.asyncExec(attachControl, command)));
    }

    TaskNameField(Control attachControl, Supplier collectionSupplier, TaskModelFactory modelFactory) {
        this.collectionSupplier = collectionSupplier;
        this.taskStore = modelFactory.getStore();
        this.nameValidator = modelFactory.getNameProvider();

        // Both steps call collectionSupplier again on each use, so they see the current request;
        // the build function ignores its name argument and uses selectedName.
        LensService lensService = new LensService(
                () -> taskStore.validate((LensRequest) collectionSupplier.get()),
                (Function<String, LensResult>) name -> taskStore.build((LensRequest) collectionSupplier.get(), selectedName),
                new ViewNotes());

        SaveContext context = new SaveContext(
                this::checkCollection,
                modelFactory.getSender(),
                modelFactory.getTarget(),
                modelFactory.getExecutor());

        this.panel = new RemoteSaveAction(
                attachControl,
                () -> null,
                lensService,
                context);
    }

    @Override public Optional getSelection() {
        return panel.getSelection();
    }

    @Override public void setSelection(String name) {
        panel.setSelection(name);
    }

    @Override public boolean hasChanged() {
        return panel.hasChanged();
    }

    private boolean checkCollection() {
        // Casting to LensRequest fails with ClassCastException if the supplier yields another
        // type.
        Optional choice = nameValidator.ask(((LensRequest) collectionSupplier.get()).collection());
        choice.ifPresent((Consumer<String>) selected -> selectedName = selected);
        // True only when a name was chosen, and SaveContext receives this as the outcome of its
        // check step.
        return choice.isPresent();
    }
}
