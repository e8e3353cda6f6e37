/*
 * Shows search indexes in a four-column SWT tree: index rows fill every column, while
 * IndexTreeNode children from the content provider fill only the name column. Each column's text
 * comes from a function that dispatches on the row's element type, wrapped in a styled label
 * provider. Stylers are built once per panel and reused for every cell. Callers push a list
 * through setIndexes and read back a single selected index; both calls return early once the tree
 * is disposed.
 */
package app.searchindex.ui;

import java.util.List;
import java.util.Optional;
import java.util.function.Function;

import org.eclipse.jface.layout.TreeColumnLayout;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.DelegatingStyledCellLabelProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StyledString;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.TreeViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;

import t3.searchindex.IndexStatus;
import app.vectorsearch.VectorSearchIndexEntry;
import app.utils.DocumentMessages;
import app.utils.PlatformUtils;
import t3.utils.gui.StatusStyler;
import t3.utils.swt.SwtUtils;
import t3.utils.swt.ToolBarFinder;

/**
 * Tree of search indexes, with name, status, queryable and type columns.
 */
final class IndexTreePanel extends Composite {

	private final TreeViewer viewer;

	private final StyledString.Styler boldStyler = new StatusStyler(
			JFaceResources.getFontRegistry().getBold(JFaceResources.DEFAULT_FONT));
	private final StyledString.Styler secondaryStyler = TextTone.SECONDARY.createStyler();
	private final StyledString.Styler fieldStyler = TextTone.FIELD.createStyler();
	/**
	 * The three status stylers differ only in colour from StatusTone; errorStyler is also reused
	 * for the queryable column.
	 */
	private final StyledString.Styler okStyler = styleFor(StatusTone.OK);
	private final StyledString.Styler pendingStyler = styleFor(StatusTone.PENDING);
	private final StyledString.Styler errorStyler = styleFor(StatusTone.ERROR);

	IndexTreePanel(Composite parent) {
		super(parent, SWT.BORDER);
		TreeColumnLayout layout = new TreeColumnLayout();
		setLayout(layout);

		Tree tree = (Tree) ToolBarFinder.TREE.create(this);
		if (PlatformUtils.isWindows()) {
			tree.setLinesVisible(false);
		}
		viewer = new TreeViewer(tree);
		viewer.setContentProvider(new IndexTreeContentProvider());

		addColumn(layout, dispatchByType(this::nameText, this::nodeText)).setText("Index Name");
		addColumn(layout, withDefaultText(this::statusText)).setText("Status");
		addColumn(layout, withDefaultText(this::queryableText)).setText("Queryable");
		addColumn(layout, withDefaultText(index -> new StyledString(DocumentMessages.toText(index.getType()))))
				.setText("Type");

		// Starts with an empty list so the tree shows no rows until setIndexes supplies data.
		viewer.setInput(List.of());
	}

	/**
	 * Replaces the whole input, so the viewer rebuilds all rows through the content provider. A
	 * call that arrives after the tree is disposed does nothing.
	 */
	void setIndexes(List indexes) {
		if (SwtUtils.isDisposed(viewer.getTree())) {
			return;
		}

		viewer.setInput(indexes);
	}

	Tree getTree() {
		return viewer.getTree();
	}

	Optional<VectorSearchIndexEntry> getSelectedIndex() {
		if (SwtUtils.isDisposed(viewer.getTree())) {
			return Optional.empty();
		}

		IStructuredSelection selection = viewer.getStructuredSelection();
		// Zero or several selected rows both give empty, as does a single IndexTreeNode row
		// rejected below.
		if (selection.size() != 1) {
			return Optional.empty();
		}

		Object first = selection.getFirstElement();
		if (first instanceof VectorSearchIndexEntry) {
			return Optional.of((VectorSearchIndexEntry) first);
		}
		return Optional.empty();
	}

	void addSelectionListener(Runnable listener) {
		// The selection event itself is dropped; listeners read the selection again through
		// getSelectedIndex.
		viewer.addSelectionChangedListener(event -> listener.run());
	}

	private StyledString nameText(VectorSearchIndexEntry index) {
		return new StyledString(DocumentMessages.toText(index.getName()), boldStyler);
	}

	private StyledString nodeText(IndexTreeNode node) {
		return switch (node.getKind()) {
			case GROUP -> new StyledString(node.getText(), secondaryStyler);
			case FIELD -> new StyledString(node.getText(), fieldStyler);
			// Attribute rows show a dimmed "key: " prefix followed by the unstyled value, so key
			// dimensions with value 1536 renders as "dimensions: 1536".
			case ATTRIBUTE -> new StyledString(node.getKey() + ": ", secondaryStyler)
					.append(node.getValue());
		};
	}

	private StyledString statusText(VectorSearchIndexEntry index) {
		return new StyledString(index.getStatusDisplayName(), statusStyler(index.getStatus()));
	}

	private StyledString.Styler statusStyler(IndexStatus status) {
		// A status with no tone yields a null styler, which leaves the text in the default style.
		return StatusTone.of(status).map(tone -> switch (tone) {
			case OK -> okStyler;
			case PENDING -> pendingStyler;
			case ERROR -> errorStyler;
		}).orElse(null);
	}

	private static StyledString.Styler styleFor(StatusTone tone) {
		return new StatusStyler(null, tone.getColor(), null);
	}

	private StyledString queryableText(VectorSearchIndexEntry index) {
		// Only "No" is coloured, with the error styler, so a non-queryable index stands out.
		return index.isQueryable()
				? new StyledString("Yes")
				: new StyledString("No", errorStyler);
	}

	/**
	 * Applies {@code index} to index elements and {@code node} to {@link IndexTreeNode} elements; any other
	 * element gets an empty label.
	 */
	private static Function<Object, StyledString> dispatchByType(Function<VectorSearchIndexEntry, StyledString> index,
			Function<IndexTreeNode, StyledString> node) {
		return item -> {
			if (item instanceof VectorSearchIndexEntry) {
				return index.apply((VectorSearchIndexEntry) item);
			}
			if (item instanceof IndexTreeNode) {
				return node.apply((IndexTreeNode) item);
			}
			return new StyledString();
		};
	}

	/** Like {@link #dispatchByType}, with an empty label for {@link IndexTreeNode} rows. */
	private static Function<Object, StyledString> withDefaultText(Function<VectorSearchIndexEntry, StyledString> index) {
		return dispatchByType(index, node -> new StyledString());
	}

	private TreeColumn addColumn(TreeColumnLayout layout, Function<Object, StyledString> textFunction) {
		TreeViewerColumn column = new TreeViewerColumn(viewer, SWT.NONE);
		// The delegating provider is what renders StyledString output; StyledLabelProvider gets
		// this panel and the column's text function.
		column.setLabelProvider(new DelegatingStyledCellLabelProvider(new StyledLabelProvider(this, textFunction)));
		// Every column gets the same weight of 30, so the four columns split the width equally and
		// resize with the panel.
		layout.setColumnData(column.getColumn(), new ColumnWeightData(30));
		return column.getColumn();
	}
}
