package t3.utils.jobs;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.function.Function;

import org.eclipse.jface.viewers.StyledString;

import app.utils.docsview.JobTask;

/**
 * Keeps the background jobs that views started and shows them in the job list while they run.
 */
public class JobRunner {

	/**
	 * Copy-on-write lists, so job threads can remove their jobs while the UI walks a snapshot from
	 * getJobs().
	 */
	private final List<ProgressJob> jobs = new CopyOnWriteArrayList<>();
	private final List<Object> owners = new CopyOnWriteArrayList<>();

	public Builder newJob() {
		return new Builder();
	}

	public Builder builder() {
		return newJob();
	}

	/** The jobs that run now. */
	public List<ProgressJob> getJobs() {
		// A copy: callers may iterate while jobs are added or removed.
		return new ArrayList<>(jobs);
	}

	public void register(Object owner) {
		owners.add(owner);
	}

	/** Forgets an owner (a closed view); its jobs run on. */
	public void unregister(Object owner) {
		owners.remove(owner);
	}

	void remove(ProgressJob job) {
		jobs.remove(job);
	}

	/**
	 * Only top-level jobs come here; a child job is listed by its parent instead.
	 */
	void add(CompositeJob job) {
		// A job placed at the start shows above all running jobs; any other placement appends.
		if (job.getPlacement() == ProgressPlacement.ADD_PROGRESS_AT_START) {
			jobs.add(0, job);
		} else {
			jobs.add(job);
		}
	}

	/** Describes a job before it starts. */
	public final class Builder {
		private JobTask task;
		private Function<String, Void> onCancel;
		private String title = "";
		private ProgressPlacement placement = ProgressPlacement.ADD_PROGRESS_AT_END;
		/**
		 * Also gets the plain text of every description, so details() with a list replaces those
		 * lines too.
		 */
		private List<String> details = new ArrayList<>();
		private final List<ProgressPlacement> flags = new ArrayList<>();
		private final List<StyledString> descriptions = new ArrayList<>();
		private CompositeJob parent;
		private StyledString label;
		private Function<String, Void> onSuccess;
		private Consumer<Throwable> onFailure;
		private boolean autoFinish;

		public Builder task(JobTask task) {
			this.task = task;
			return this;
		}

		public Builder onCancel(Function<String, Void> onCancel) {
			this.onCancel = onCancel;
			return this;
		}

		public Builder title(String title) {
			this.title = title;
			return this;
		}

		public Builder placement(ProgressPlacement placement) {
			this.placement = placement;
			return this;
		}

		public Builder details(List<String> details) {
			// Replaces all lines added so far by descriptions(), endpoints() or details(String).
			// Call it first when combining them.
			this.details = new ArrayList<>(details);
			return this;
		}

		public Builder withName(String title) {
			return title(title);
		}

		/** How the job shows its progress; a placement flag also sets where it goes. */
		public Builder flags(ProgressPlacement... flags) {
			for (ProgressPlacement flag : flags) {
				this.flags.add(flag);
				// Every flag is kept, but only the two placement flags change the placement. If
				// several are given, the last one wins.
				if (flag == ProgressPlacement.ADD_PROGRESS_AT_START || flag == ProgressPlacement.ADD_PROGRESS_AT_END) {
					this.placement = flag;
				}
			}
			return this;
		}

		public Builder withProgressMode(ProgressPlacement... flags) {
			return flags(flags);
		}

		/** The lines under the title (source and target, for example). */
		public Builder descriptions(StyledString... descriptions) {
			for (StyledString description : descriptions) {
				this.descriptions.add(description);
				// The same line goes to details as plain text. For example, endpoints("a", "b")
				// adds "Source: a" and "Target: b" to both lists.
				this.details.add(description.getString());
			}
			return this;
		}

		public Builder withLabels(StyledString... labels) {
			return descriptions(labels);
		}

		/** The job this one is a step of; the parent lists it among its children. */
		public Builder parent(CompositeJob parent) {
			this.parent = parent;
			return this;
		}

		/** The name of a child job as its parent lists it. */
		public Builder label(StyledString label) {
			this.label = label;
			// The label becomes the title only while no title is set. A later title() call still
			// replaces it.
			if (title.isEmpty()) {
				this.title = label.getString();
			}
			return this;
		}

		/** Called with the job's message when it completes. */
		public Builder onSuccess(Function<String, Void> onSuccess) {
			this.onSuccess = onSuccess;
			return this;
		}

		public Builder onComplete(Function<String, Void> onComplete) {
			return onSuccess(onComplete);
		}

		public Builder onDone(Function<String, Void> onDone) {
			return onSuccess(onDone);
		}

		/** Called with the error when the job fails. */
		public Builder onFailure(Consumer<Throwable> onFailure) {
			this.onFailure = onFailure;
			return this;
		}

		public Builder onError(Consumer<Throwable> onError) {
			return onFailure(onError);
		}

		/** A line of details under the title. */
		public Builder details(String line) {
			this.details.add(line);
			return this;
		}

		/** The source and target lines of a copy. */
		public Builder endpoints(String source, String target) {
			return descriptions(new StyledString("Source: " + source), new StyledString("Target: " + target));
		}

		public Builder withParent(CompositeJob parent) {
			return parent(parent);
		}

		public Builder withTitle(String title) {
			return title(title);
		}

		public Builder withTitle(StyledString label) {
			return label(label);
		}

		public Builder withProgress(ProgressPlacement... flags) {
			return flags(flags);
		}

		/** The job completes when the last of its children has ended. */
		public Builder setAutoFinish(boolean autoFinish) {
			this.autoFinish = autoFinish;
			return this;
		}

		/** Makes the job and shows it: a child in its parent, any other job in the job list. */
		public CompositeJob build() {
			// Each call makes and attaches a new job. Calling build() or start() twice shows two
			// jobs.
			CompositeJob job = new CompositeJob(JobRunner.this, task, onCancel, title, placement, details, parent, label,
					descriptions, flags, onSuccess, onFailure);
			// Set before the job is attached, so the parent or the runner never sees it without
			// its auto-finish setting.
			job.setAutoFinish(autoFinish);
			if (parent != null) {
				parent.addChild(job);
			} else {
				add(job);
			}
			return job;
		}

		public CompositeJob start() {
			return build();
		}
	}
}
