/*
 * Offers the NameSelector operations for saving a lens aggregation as a remote view by building a
 * RemoteSaveAction and forwarding getSelection, setSelection and hasChanged to it. The public
 * constructor assembles default services; the package-private one takes them ready-made, so other
 * services can be supplied.
 */
package t3.tasks.ui;

import java.util.Optional;
import java.util.function.Function;
import java.util.function.Supplier;

import org.eclipse.swt.widgets.Control;

import app.lens.AggregationTaskConverter;
import app.lens.AggregationTaskSummary;
import app.lens.LensResult;
import app.lens.LensService;
import app.lens.RemoteSender;
import t3.lens.LensAggregation;
import t3.utils.swt.SwtUtils;

public final class RemoteSaveViewDialog implements NameSelector {
    private final RemoteSaveAction delegate;

    public RemoteSaveViewDialog(Control control,
                                Supplier<LensAggregation> contextSupplier) {
        // Defaults: a new converter, the shared RemoteSender, a message target bound to the
        // control, and a runner that hands work to SwtUtils.runOnDisplay for the control.
        this(control, contextSupplier,
                new RemoteServices(
                        new AggregationTaskConverter(),
                        RemoteSender.getInstance(),
                        RemoteSaveTarget.forControl(control),
                        runnable -> SwtUtils.runOnDisplay(control, runnable)));
    }

    RemoteSaveViewDialog(
            Control control,
            Supplier<LensAggregation> contextSupplier,
            RemoteServices services) {
        AggregationTaskConverter converter = services.converter();

        // contextSupplier is called inside each lambda rather than once here, so the aggregation
        // current at call time is checked and converted; the String argument of the conversion
        // function is ignored.
        LensService lens = new LensService(
                () -> converter.findError(contextSupplier.get()),
                (Function<String, LensResult>) ignored -> converter.toTask(contextSupplier.get()),
                new AggregationTaskSummary());

        this.delegate = new RemoteSaveAction(
                control,
                () -> null,
                lens,
                new SaveContext(
                        () -> true, // always true
                        services.messages(),
                        services.errors(),
                        services.notifier()));
    }

    @Override
    public Optional<String> getSelection() {
        return delegate.getSelection();
    }

    @Override
    public void setSelection(String selection) {
        delegate.setSelection(selection);
    }

    @Override
    public boolean hasChanged() {
        return delegate.hasChanged();
    }
}
