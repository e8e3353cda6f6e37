package app.lens;

import java.util.Optional;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * One kind of remote save: what keeps the content from being saved now (empty when it can be),
 * how the content becomes tasks for a name, and the wording of the confirmation and the outcome.
 */
public final class LensService {

	/**
	 * Asked before conversion; a present value is the reason saving is refused now.
	 */
	private final Supplier<Optional<String>> statusSupplier;
	private final Function<String, LensResult> contentProcessor;
	private final TaskNotes descriptor;

	public LensService(Supplier<Optional<String>> statusSupplier, Function<String, LensResult> contentProcessor,
			TaskNotes descriptor) {
		this.statusSupplier = statusSupplier;
		// Takes the task name, or null, and gives either tasks or an error.
		this.contentProcessor = contentProcessor;
		this.descriptor = descriptor;
	}

	/** Supplies the reason the content can't be saved now, or empty. */
	public Supplier<Optional<String>> getStatusSupplier() {
		return statusSupplier;
	}

	/** Turns the content (a task name, or nothing) into the tasks to send or the refusal. */
	public Function<String, LensResult> getContentProcessor() {
		return contentProcessor;
	}

	/**
	 * The wording of the confirmation and the outcome for this kind of save.
	 */
	public TaskNotes getDescriptor() {
		return descriptor;
	}
}
