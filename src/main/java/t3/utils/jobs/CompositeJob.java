package t3.utils.jobs;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.function.Function;

import org.eclipse.jface.viewers.StyledString;

import app.utils.docsview.RequestHandle;
import app.utils.docsview.JobTask;

/**
 * A job of the job list made of steps (copying several collections, dumping several databases):
 * each step is a child job. A parent that counts its finished children completes with the last
 * one; a child reports its end to the callbacks its creator gave.
 */
public class CompositeJob extends ProgressJob {

	private final CompositeJob parent;
	private final StyledString label;
	private final List<StyledString> descriptions;
	private final Set<ProgressPlacement> flags = EnumSet.noneOf(ProgressPlacement.class);
	private final Function<String, Void> onSuccess;
	private final Consumer<Throwable> onFailure;
	/**
	 * The list is copy-on-write, so the children can be counted while one is being added without a
	 * ConcurrentModificationException.
	 */
	private final List<CompositeJob> children = new CopyOnWriteArrayList<>();
	private volatile boolean sequential;
	private volatile Throwable failure;
	private volatile boolean autoFinish;
	private volatile boolean aborted;
	private volatile Path outputPath;
	private volatile String status;

	CompositeJob(JobRunner runner, JobTask task, Function<String, Void> onCancel, String title,
			ProgressPlacement placement, List<String> details, CompositeJob parent, StyledString label,
			List<StyledString> descriptions, List<ProgressPlacement> flags, Function<String, Void> onSuccess,
			Consumer<Throwable> onFailure) {
		super(runner, task, onCancel, title, placement, details);
		this.parent = parent;
		this.label = label;
		this.descriptions = new ArrayList<>(descriptions);
		this.flags.addAll(flags);
		this.onSuccess = onSuccess;
		this.onFailure = onFailure;
	}

	void addChild(CompositeJob child) {
		children.add(child);
		// Adding a child raises the total, e.g. 2 of 3 finished becomes 2 of 4.
		if (flags.contains(ProgressPlacement.PROGRESS_AS_NUM_OF_FINISHED_CHILDREN)) {
			setProgress(finishedChildren(), children.size());
		}
	}

	/** The request that does the work of this job; stopping the job cancels it. */
	public void setTask(RequestHandle task) {
		setRequest(task);
	}

	public void attach(RequestHandle task) {
		setRequest(task);
	}

	public void setProgress(long done, long total) {
		onProgress(done, total);
	}

	/** The children run one after the other, not side by side. */
	public void setSequential() {
		sequential = true;
	}

	public boolean isSequential() {
		return sequential;
	}

	/** Ends the job as done: the success callback hears of it, and so does a counting parent. */
	public void complete() {
		// Only the first end counts: a job that has already ended neither calls back nor notifies
		// its parent again.
		if (!isRunning()) {
			return;
		}
		finish();
		if (onSuccess != null) {
			onSuccess.apply(getTitle() + " completed.");
		}
		if (parent != null) {
			// The parent is told last, after finish, because it counts the children that are no
			// longer running.
			parent.childFinished();
		}
	}

	/** Ends the job with an error whose title becomes its status (when not empty). */
	public void fail(String title, Throwable error) {
		if (title != null && !title.isEmpty()) {
			setStatus(title);
		}
		fail(error);
	}

	/** Ends the job with an error: the failure callback hears of it, and so does a counting parent. */
	public void fail(Throwable error) {
		if (!isRunning()) {
			return;
		}
		// The failure is stored before finish, so getFailure is set by the time the job shows as
		// ended.
		failure = error;
		finish();
		if (onFailure != null) {
			onFailure.accept(error);
		}
		if (parent != null) {
			parent.childFinished();
		}
	}

	private void childFinished() {
		boolean counting = flags.contains(ProgressPlacement.PROGRESS_AS_NUM_OF_FINISHED_CHILDREN);
		// A parent that neither counts nor auto-finishes ignores the ends of its children.
		if (!counting && !autoFinish) {
			return;
		}
		int done = finishedChildren();
		if (counting) {
			setProgress(done, children.size());
		}
		// The last child to end completes the parent even if some children failed or were
		// cancelled. This completion then passes up to the parent's own parent.
		if (done == children.size()) {
			complete();
		}
	}

	private int finishedChildren() {
		return (int) children.stream().filter(child -> !child.isRunning()).count();
	}

	public Optional<CompositeJob> getParent() {
		return Optional.ofNullable(parent);
	}

	public List<CompositeJob> getChildren() {
		return new ArrayList<>(children);
	}

	public StyledString getLabel() {
		// Without a label, the title is shown.
		return label != null ? label : new StyledString(getTitle());
	}

	public List<StyledString> getDescriptions() {
		return new ArrayList<>(descriptions);
	}

	public boolean hasFlag(ProgressPlacement flag) {
		return flags.contains(flag);
	}

	public Throwable getFailure() {
		return failure;
	}

	/** A job with children that completes when the last of them has ended. */
	public void setAutoFinish(boolean autoFinish) {
		this.autoFinish = autoFinish;
	}

	@Override
	public void cancel() {
		boolean wasRunning = isRunning();
		// The flag is set before super.cancel, so isAborted is already true for whatever the
		// cancel stops.
		aborted = true;
		super.cancel();
		// Only a job that was still running notifies its parent, so cancelling twice is counted
		// once.
		if (wasRunning && parent != null) {
			parent.childFinished();
		}
	}

	/** Whether the job, or the job it is a step of, was stopped. */
	public boolean isAborted() {
		// The check follows the chain upward, so cancelling a parent marks every step below it as
		// aborted.
		return aborted || (parent != null && parent.isAborted());
	}

	/** The file or folder the job writes. */
	public void setOutputPath(Path outputPath) {
		this.outputPath = outputPath;
	}

	public Path getOutputPath() {
		return outputPath;
	}

	/** A line on how the job goes, e.g. "Writing to dump/shop/orders.bson". */
	public void setStatus(String status) {
		this.status = status;
	}

	public String getStatusText() {
		return status;
	}
}
