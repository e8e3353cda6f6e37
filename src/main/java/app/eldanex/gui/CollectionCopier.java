/*
 * Copies one or more MongoDB collections into a target database after the user confirms options in
 * an export dialog. buildCopyRequests turns the selected nodes into CompareSettings, and
 * copyCollections splits them by isAutoApplicable. Each request gets a parent job for the progress
 * view and a child job that completes it, and the CopyDispatcher task is set on both before the
 * parent is queued. Requests that are not auto-applicable become prerequisites whose handles are
 * passed to the auto-applicable ones.
 */
package app.eldanex.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.eclipse.jface.viewers.StyledString;
import org.eclipse.swt.widgets.Shell;

import t3.eldanex.gui.validation.ValidatorSupport;
import t3.eldanex.mongodb.app.MongoApp;
import app.utils.ThrowableUtils;
import app.utils.connman.MongoServerConnection;
import app.utils.connman.MongoConnectionManager;
import app.utils.docsview.RequestHandle;
import t3.utils.export.ExportDialog;
import t3.utils.export.ExportIdPolicy;
import t3.utils.export.ExportMode;
import t3.utils.export.ExportTargetMode;
import t3.utils.jobs.CompositeJob;
import t3.utils.jobs.JobRunner;
import t3.utils.jobs.ProgressPlacement;
import t3.utils.jobs.queue.JobQueue;
import t3.utils.connlist.CollectionNode;
import t3.utils.connlist.DatabaseNode;
import t3.utils.swt.SwtUtils;
import t3.utils.transfer.copy.CopyDispatcher;
import t3.utils.transfer.copy.tasks.CopyTaskHandle;

public class CollectionCopier {
	private final Shell shell;
	private final MongoApp mongoContext;
	private final JobRunner jobBuilder;
	private final JobQueue jobQueue;
	private final OpenConnectionsTreeView appContext;
	private final CopyDispatcher copyDispatcher;

	public CollectionCopier(JobRunner jobBuilder, OpenConnectionsTreeView appContext, MongoApp mongoContext, Shell shell, JobQueue jobQueue) {
		this.shell = shell;
		this.jobBuilder = jobBuilder;
		this.jobQueue = jobQueue;
		this.appContext = appContext;
		this.mongoContext = mongoContext;

		this.copyDispatcher = new CopyDispatcher(jobBuilder, MongoConnectionManager.getInstance(), () -> shell);
	}

	/**
	 * Returns false when nothing is selected, the target is missing or a dialog was not confirmed;
	 * otherwise it returns true once the jobs are queued, before any copy finishes.
	 */
	public boolean copyCollections(final List<CollectionNode> nodes, final CollectionNode destNode) {
		if (nodes == null || nodes.isEmpty() || destNode == null) {
			return false;
		}

		final List<CompareSettings> settings = buildCopyRequests(nodes, destNode);
		if (settings == null || settings.isEmpty()) {
			return false;
		}

		// groupingBy only creates keys that occur, so getOrDefault supplies an empty list; for
		// example two plain copies and one replace give {false: 3} and take the first branch.
		Map<Boolean, List<CompareSettings>> partitionedRequests = settings.stream().collect(Collectors.groupingBy(s -> isAutoApplicable(s)));
		if (partitionedRequests.getOrDefault(true, new ArrayList<>()).isEmpty()) {
			for (CompareSettings compareSettings : settings) {
				CompositeJob jobProgress = createCopyProgress(compareSettings, false);
				CompositeJob progress = attachCompletion(jobProgress, compareSettings);

				RequestHandle task = copyDispatcher.createCopyTask(progress, compareSettings);
				// The same task is given to the child job and to the queued parent, so both refer
				// to the running copy.
				progress.setTask(task);
				jobProgress.setTask(task);
				jobQueue.submit(jobProgress);
			}
		} else {
			List<CopyTaskHandle> list = new ArrayList<>();

			// The handles of these tasks are passed on to the auto-applicable tasks below
			for (CompareSettings compareSettings : partitionedRequests.getOrDefault(false, new ArrayList<>())) {
				// Prerequisites run under a sequential parent, and their handles are collected for
				// the dependent tasks built next.
				CompositeJob jobProgress = createCopyProgress(compareSettings, true);
				CompositeJob progress = attachCompletion(jobProgress, compareSettings);

				CopyTaskHandle task = copyDispatcher.createPrerequisiteTask(progress, compareSettings);
				progress.setTask(task.getTask());
				jobProgress.setTask(task.getTask());
				jobQueue.submit(jobProgress);

				list.add(task);
			}

			for (CompareSettings compareSettings : partitionedRequests.getOrDefault(true, new ArrayList<>())) {
				CompositeJob jobProgress = createCopyProgress(compareSettings, false);
				CompositeJob progress = attachCompletion(jobProgress, compareSettings);

				// Each auto-applicable task receives the whole list of prerequisite handles.
				RequestHandle task = copyDispatcher.createDependentTask(progress, compareSettings, list);
				progress.setTask(task);
				jobProgress.setTask(task);
				jobQueue.submit(jobProgress);
			}
		}
		return true;
	}

	/**
	 * The two description lines name the source and target database with their connection names.
	 */
	private CompositeJob createCopyProgress(final CompareSettings compareSettings, boolean isAdvancedMode) {
		CompositeJob jobProgress = jobBuilder.newJob()
				.title("Copy Collection - ")
				.flags(ProgressPlacement.PROGRESS_IN_TITLE, ProgressPlacement.NO_DONE_MESSAGE_IN_DESCRIPTION, ProgressPlacement.NO_PROGRESS_MESSAGE_IN_DESCRIPTION)
				.descriptions(
						new StyledString("Source DB: ").append(compareSettings.getSourceInfo().getStyledName()).append(" @ ").append(compareSettings.getSourceServer().getConnectionInfo().getName()),
						new StyledString("Target DB: ").append(compareSettings.getTargetInfo().getStyledName()).append(" @ ").append(compareSettings.getTargetServer().getConnectionInfo().getName()))
				.build();

		if (isAdvancedMode) {
			jobProgress.setSequential();
		}

		return jobProgress;
	}

	/**
	 * The counter starts at 0 of 1, so the first callback makes it 1 >= 1 and completes the parent
	 * job.
	 */
	private CompositeJob attachCompletion(CompositeJob progress, CompareSettings sourceSettings) {
		// [0] completed steps, [1] total steps
		final int inCompleteCount[] = {0, 1};
		progress.setProgress(inCompleteCount[0], inCompleteCount[1]);
		Function<String, Void> onSuccess = in -> {
			SwtUtils.runOnUiThread(() -> {
				inCompleteCount[0] += 1;
				if (inCompleteCount[0] >= inCompleteCount[1]) {
					progress.complete();
				} else {
					progress.setProgress(inCompleteCount[0], inCompleteCount[1]);
				}
				// Runs after every callback, success or failure, so the target database node in
				// the tree is refreshed either way.
				appContext.refreshNodeNow(sourceSettings.getTargetInfo());
			});
			return null;
		};
		// A failure goes through the success path with the error detail as its text, so a failed
		// copy still completes the parent.
		Consumer<Throwable> onFailure = r -> {
			onSuccess.apply(ThrowableUtils.appendErrorDetail("", r));
		};
		return jobBuilder.newJob().parent(progress)
						.onSuccess(onSuccess)
						.onFailure(onFailure)
						.label(sourceSettings.getNode().getStyledName().append(" \u2192 ").append(sourceSettings.name))
				.flags(ProgressPlacement.ADD_PROGRESS_AT_END)
				.build();
	}

	/**
	 * Builds one CompareSettings per source node, reusing tempSettings across the loop. Each node
	 * shows an ExportDialog until a dialog sets the expanded flag; after that the remaining nodes
	 * take a copy of the last answers with only their source fields changed. Returns null as soon
	 * as a dialog is not confirmed, dropping settings already built.
	 */
	private List<CompareSettings> buildCopyRequests(final List<CollectionNode> nodes, final CollectionNode destNode) {
		DatabaseNode targetInfo = destNode.getDatabase();
		MongoServerConnection targetServer = destNode.getConnection();
		// Target collection names are read once and used for every free-name check.
		List<String> targetChildNodeNameList = targetServer.getCollectionNames(targetInfo.getName(), true, true);

		CompareSettings tempSettings = new CompareSettings(this);
		List<CompareSettings> outputSettings = new ArrayList<>();

		for (CollectionNode sourceNode : nodes) {
			DatabaseNode sourceInfo = sourceNode.getDatabase();
			MongoServerConnection sourceServer = sourceInfo.getConnection();

			if (!tempSettings.expanded) {
				String destName = destNode.getName();
				String defaultTransferName = uniqueTargetName(targetChildNodeNameList, sourceNode);
				ExportMode exportMode = resolveExportMode(nodes, destNode, targetServer, sourceNode);

				// Both sides need a validator, with false as the default passed to callOrDefault
				// for the target check.
				boolean isOraCompatible = (Boolean) ValidatorSupport.callOrDefault(
						() -> ValidatorSupport.hasValidatorFor(targetServer, targetInfo.getName(), destNode.getName()), false)
						&& CopySupport.hasValidator(sourceNode);

				ExportDialog dialog = new ExportDialog(shell,
						defaultTransferName, nodes.size() > 1, nodes.size() == 1, isOraCompatible, exportMode);

				dialog.setApplyToAllLabel("Apply to all remaining collections");
				dialog.setSourceAndTarget(sourceServer, sourceInfo.getName(), sourceNode.getName(), targetServer, targetInfo.getName(), destNode.getName());
				int dialogResult = dialog.open();

				// Any result other than 0 cancels the whole copy.
				if (dialogResult != 0) {
					return null;
				}

				tempSettings.setSelected(dialog.isSelected());
				tempSettings.setExportType(dialog.getExportType());
				tempSettings.setExportSettings(dialog.getExportSettings());
				tempSettings.setName(dialog.getTargetName());
				tempSettings.setActive(dialog.isActive());
				tempSettings.setExpanded(dialog.isExpanded());

				tempSettings.setNode(sourceNode);
				tempSettings.setSourceInfo(sourceInfo);
				tempSettings.setSourceServer(sourceServer);
				tempSettings.setTargetInfo(targetInfo);
				tempSettings.setTargetServer(targetServer);


				// The export type overrides dialog values: APPEND writes into the destination
				// collection itself, CREATE_NEW_TARGET inserts with new ids on clashes, and
				// REPLACE_TARGET overwrites existing documents in the destination.
				if (tempSettings.getExportType() == ExportTargetMode.APPEND) {
					tempSettings.setName(destName);
				} else if (tempSettings.getExportType() == ExportTargetMode.CREATE_NEW_TARGET) {
					tempSettings.setExportSettings(ExportIdPolicy.INSERT_WITH_NEW_ID_ON_CLASH);
				} else if (tempSettings.getExportType() == ExportTargetMode.REPLACE_TARGET) {
					tempSettings.setExportSettings(ExportIdPolicy.OVERWRITE_EXISTING);
					tempSettings.setName(destNode.getName());
				}

				// A copy is stored because tempSettings is changed again for later nodes.
				outputSettings.add(tempSettings.copy());
			} else {
				CompareSettings sourceSettings = tempSettings.copy();
				sourceSettings.setNode(sourceNode);
				sourceSettings.setSourceInfo(sourceInfo);
				sourceSettings.setSourceServer(sourceServer);
				
				if (tempSettings.getExportType() == ExportTargetMode.CREATE_NEW_TARGET) {
					// Only CREATE_NEW_TARGET needs a free name per source; other types keep the
					// name already set.
					sourceSettings.setName(uniqueTargetName(targetChildNodeNameList, sourceNode));
				}
				outputSettings.add(sourceSettings);
			}
		}
		return outputSettings;
	}

	private ExportMode resolveExportMode(final List<CollectionNode> sourceNodes, final CollectionNode destNode, final MongoServerConnection targetServer,
			final CollectionNode sourceNode) {
		// One source gives DEFAULT and several give COPY_INTO_SELF; a source that is the
		// destination collection itself, on the same database, name and server, always gives
		// COPY_INTO_SELF.
		ExportMode exportMode = sourceNodes.size() == 1 ? ExportMode.DEFAULT : ExportMode.COPY_INTO_SELF;

		// Source and destination are the same collection
		if (sourceNode.getDatabaseName().equals(destNode.getDatabaseName()) && sourceNode.getName().equals(destNode.getName()) && targetServer.isSameServer(sourceNode.getConnection())) {
			exportMode = ExportMode.COPY_INTO_SELF;
		}
		return exportMode;
	}

	/**
	 * With orders and Copy_of_orders already on the target, iteration 0 finds Copy_of_orders taken
	 * and iteration 1 returns Copy(1)_of_orders.
	 */
	private String uniqueTargetName(final List<String> nodeNames, CollectionNode sourceNode) {
		String defaultTransferName = "";

		if (!nodeNames.contains(sourceNode.getName())) {
			// The source name is still free on the target
			defaultTransferName = sourceNode.getName();
		} else {
			// Try Copy_of_<name>, then Copy(1)_of_<name> and so on until a free name is found
			for (int iter = 0; iter < Integer.MAX_VALUE; iter++) {
				if (iter == 0) {
					defaultTransferName = "Copy_of_" + sourceNode.getName();
				} else {
					defaultTransferName = String.format("Copy(%d)_of_%s", iter, sourceNode.getName());
				}
				if (!nodeNames.contains(defaultTransferName)) {
					break;
				}
			}
		}
		return defaultTransferName;
	}

	/**
	 * Auto-applicable means CopyDispatcher.canApply accepts the source, target, target name and id
	 * policy, and the request does not replace the target.
	 */
	private boolean isAutoApplicable(final CompareSettings s) {
		return CopyDispatcher.canApply(s.getSourceServer(), s.getSourceInfo().getName(), s.getNode().getName(),
				s.getTargetServer(), s.getTargetInfo().getName(), s.getName(), s.getExportSettings())
				&& s.getExportType() != ExportTargetMode.REPLACE_TARGET;
	}
}
