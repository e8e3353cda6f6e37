package pii.page;

import app.query.masking.FieldCategory;
import app.query.masking.MaskingCancelledException;
import app.query.masking.MaskingUtils;
import t3.utils.document.ContainerNode;
import t3.utils.document.DocumentAttribute;
import t3.utils.document.DocumentElement;
import t3.utils.document.DocumentNode;

import java.util.function.BooleanSupplier;

/**
 * Hides the leaves of a document by the categories of the page trie, walking every
 * {@link ContainerNode}.
 *
 * <p>The abort flag is read once every {@link #CHECK_INTERVAL} nodes; when it is set, the walk
 * throws {@link MaskingCancelledException} and the count so far is discarded.
 */
final class DocumentHider {

	/**
	 * Nodes visited between two reads of {@link #abortCheck}.
	 */
	static final int CHECK_INTERVAL = 4096;

	/**
	 * Depth from which a container is hidden whole as generic.
	 */
	private final int maxDepth;

	/**
	 * The cooperative-abort flag, read every {@link #CHECK_INTERVAL} nodes.
	 */
	private final BooleanSupplier abortCheck;

	/**
	 * Counts the nodes since the last abort read. countHidden does not reset it, so the interval
	 * runs on across the documents one hider walks.
	 */
	private int checkCount;

	private int hiddenCount;

	/**
	 * @param settings supplies the depth cap.
	 * @param abortCheck the cooperative-abort flag read every {@link #CHECK_INTERVAL} nodes.
	 */
	DocumentHider(final ScanSettings settings, final BooleanSupplier abortCheck) {
		this.maxDepth = settings.maxDepth();
		this.abortCheck = abortCheck;
	}

	/**
	 * Hides every leaf under {@code root} that resolves to a category. A leaf that is already
	 * hidden is left as it is and counted too.
	 *
	 * @param root the document root.
	 * @param path the page trie node matching {@code root} (possibly {@code null}).
	 *
	 * @return the number of hidden leaves in this document.
	 */
	int countHidden(final DocumentAttribute root, final ScanPath path)
			throws MaskingCancelledException {
		// Reset per document because the recursive calls add to this field rather than returning a
		// count.
		hiddenCount = 0;
		hideNode(root, path, null, 0);
		return hiddenCount;
	}

	private void hideNode(final DocumentNode node, final ScanPath path,
			final FieldCategory folderCategory, final int depth)
			throws MaskingCancelledException {
		checkCancelled();
		final var category = resolveLevel(path, folderCategory);
		if (node instanceof final ContainerNode container)
			hideChildren(container, path, category, depth);
		else
			hideLeaf(node, category);
	}

	private void hideChildren(final ContainerNode container, final ScanPath path,
			final FieldCategory category, final int depth)
			throws MaskingCancelledException {
		// The root sits at depth 0, so a maxDepth of 0 hides the root container whole; this check
		// also caps the recursion depth.
		if (depth >= maxDepth) {
			hiddenCount += MaskingUtils.hideAllGeneric(container);
			return;
		}
		// Children of a DocumentElement share the element's own trie node, so their names play no
		// part in the lookup.
		final var indexed = container instanceof DocumentElement;
		final var children = container.getChildren();
		for (int i = 0, size = children.size(); i < size; i++) {
			final var child = children.get(i);
			if (child == null)
				continue;
			hideNode(child,
					childPath(path, category, indexed ? null : child),
					category, depth + 1);
		}
	}

	private void hideLeaf(final DocumentNode leaf, final FieldCategory category) {
		// An already hidden leaf counts even without a category, and it keeps its existing hiding.
		if (MaskingUtils.isHidden(leaf))
			hiddenCount++;
		else if (category != null) {
			MaskingUtils.hide(leaf, category);
			hiddenCount++;
		}
	}

	/**
	 * The category of this node: the given category when set, else the verdict of the path,
	 * GENERIC when there is no path.
	 */
	private static FieldCategory resolveLevel(final ScanPath path, final FieldCategory folderCategory) {
		// A set category is inherited by the whole subtree below it.
		if (folderCategory != null)
			return folderCategory;
		return path == null ? FieldCategory.GENERIC : path.getFlag().verdict();
	}

	/**
	 * The page trie node matching {@code child}: {@code null} once a category is set, the same
	 * node for the children of an array ({@code child} passed as {@code null}), the existing
	 * child of that name otherwise.
	 */
	private static ScanPath childPath(final ScanPath path, final FieldCategory folderCategory,
			final DocumentNode child) {
		if (folderCategory != null)
			return null;
		// A null category here means resolveLevel read a non-null path, because a null path yields
		// GENERIC, so findChild is never called on null.
		return child == null ? path : path.findChild(child.getName());
	}

	private void checkCancelled() throws MaskingCancelledException {
		// With CHECK_INTERVAL at 4096, the flag is read on the 4096th, 8192nd and later visits,
		// never on the first.
		if (++checkCount >= CHECK_INTERVAL) {
			checkCount = 0;
			if (abortCheck.getAsBoolean())
				throw new MaskingCancelledException();
		}
	}

	@Override
	public String toString() {
		return "DocumentHider";
	}
}
