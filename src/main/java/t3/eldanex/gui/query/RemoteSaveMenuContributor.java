/*
 * Adds a remote-save cascade to a menu only while the tools integration reports itself available.
 * It creates its dialog action on the first enabled call and reuses it afterwards. The dialog
 * receives buildRemoteRequest as a callback, so the request is assembled from the two suppliers
 * and the editor's current settings whenever it is invoked, not when the menu is built.
 */
package t3.eldanex.gui.query;

import java.util.List;
import java.util.Optional;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import org.bson.Document;
import org.eclipse.swt.widgets.Menu;

import t3.menu.ServerMenus;
import t3.tasks.ui.NameSelector;
import t3.tasks.ui.RemoteSaveMenu;
import t3.tasks.ui.RemoteSaveViewDialog;
import app.lens.PipelineStage;
import t3.lens.LensRequest;
import t3.lens.LensAggregation;

/**
 * Contributes the aggregation editor's "Save on Remote Server" cascade. The
 * remote action is built lazily and reused for later menus.
 */
final class RemoteSaveMenuContributor implements MenuContribution {

	private static final String SAVE_REMOTE_LABEL = "&Save on Remote Server";

	private final AggregationEditor editor;
	private final Supplier stagesSupplier;
	private final Supplier documentSupplier;
	private NameSelector remoteAction;

	RemoteSaveMenuContributor(
			final AggregationEditor editor,
			final Supplier stagesSupplier,
			final Supplier documentSupplier
			) {
		this.editor = editor;
		this.stagesSupplier = stagesSupplier;
		this.documentSupplier = documentSupplier;
	}

	@Override
	public void contributeToMenu(final Menu menu) {
		// The cascade is only shown when the tools integration is available.
		remoteActionIfEnabled(ServerMenus::isToolsIntegrationAvailable).ifPresent(
				action -> RemoteSaveMenu.addCascadeMenu(menu, SAVE_REMOTE_LABEL, action));
	}

	/**
	 * A false check returns empty before the cached action is created or touched.
	 */
	Optional<NameSelector> remoteActionIfEnabled(final BooleanSupplier isEnabled) {
		if (!isEnabled.getAsBoolean())
			return Optional.empty();
		if (remoteAction == null)
			remoteAction = new RemoteSaveViewDialog(editor, this::buildRemoteRequest);
		return Optional.of(remoteAction);
	}

	LensAggregation buildRemoteRequest() {
		// The supplier must return a List of AggregationStage. Disabled stages are dropped and the
		// original numbers are kept: enabled stages 1 and 3 around a disabled 2 give two entries
		// numbered 1 and 3.
		final List stageDtos = ((List<AggregationStage>) stagesSupplier.get()).stream()
				.filter(AggregationStage::isEnabled)
				.map(s -> new PipelineStage(s.getNumber(), s.getOperatorName(), s.getStageText()))
				.toList();
		return new LensAggregation(
				editor.getConnection(),
				editor.getDatabaseName(),
				editor.getCollectionName(),
				stageDtos,
				editor.isUsingDiskUse(),
				hasValidDocument(),
				editor.getIndexHint() != null);
	}

	/**
	 * A null document counts as invalid. Otherwise its JSON must set a collation
	 * (LensRequest.optionsHaveCollation).
	 */
	private boolean hasValidDocument() {
		// The supplier must return a Document or null; any other type fails this cast.
		final Document maybeDoc = (Document) documentSupplier.get();
		return maybeDoc != null && LensRequest.optionsHaveCollation(maybeDoc.toJson());
	}

}
