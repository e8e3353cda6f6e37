/*
 * Builds spreadsheet text from a table selection, and copy puts that text on the clipboard. format
 * picks the columns, writes an optional header line, then one line per selected row. Each constant
 * carries its separator, its feature and the title shown with its errors; appendLine joins the
 * cells and quote wraps one only when needed.
 */
package app.utils.docsview;

import java.util.List;

import app.utils.ClipboardUtil;
import app.utils.Feature;
import t3.utils.document.DocumentNode;
import utils.docsview.tableview.ColumnRef;
import utils.docsview.tableview.DocsTableColumn;
import utils.docsview.tableview.TableSelection;

/**
 * Copies rows of the table view as text for spreadsheets: CSV (commas, quoted as needed) or
 * tab-separated for Excel. Inline copies the selected column's values only; otherwise whole rows
 * with a header line.
 */
enum CsvExportFormat {
	CSV(',', Feature.COPY_DOCUMENT_AS_CSV, "Copy as CSV"),
	EXCEL('\t', Feature.COPY_DOCUMENT_FOR_EXCEL, "Copy for Excel");

	private final char separator;
	private final Feature feature;
	private final String errorTitle;

	CsvExportFormat(char separator, Feature feature, String errorTitle) {
		this.separator = separator;
		this.feature = feature;
		this.errorTitle = errorTitle;
	}

	Feature feature() {
		return feature;
	}

	String errorTitle() {
		return errorTitle;
	}

	/** Puts the rows of the selection on the clipboard. */
	void copy(TableSelection selection, boolean inline) {
		ClipboardUtil.setContents(format(selection, inline));
	}

	String format(TableSelection selection, boolean inline) {
		// Inline with no selected column falls back to every column of the selection, so the
		// result is never empty of columns.
		List<DocsTableColumn> columns = inline && selection.getColumn().isPresent() ? List.of(selection.getColumn().get())
				: selection.getColumns();
		StringBuilder text = new StringBuilder();
		if (!inline) {
			appendLine(text, columns.stream().map(DocsTableColumn::getName).toList());
		}
		app.utils.hex.MongoConverter converter = new app.utils.hex.MongoConverter();
		for (ColumnRef row : selection.getRows()) {
			appendLine(text, columns.stream().map(c -> {
				// A row without this column gives an empty cell; strings go in unquoted, any other
				// value as the converter's text.
				DocumentNode cell = c.findDocument(row).orElse(null);
				return cell == null ? "" : cell.getValue() instanceof String ? (String) cell.getValue() : converter.convert(cell);
			}).toList());
		}
		return text.toString();
	}

	private void appendLine(StringBuilder text, List<String> values) {
		for (int i = 0; i < values.size(); i++) {
			if (i > 0) {
				text.append(separator);
			}
			text.append(quote(values.get(i)));
		}
		text.append(System.lineSeparator());
	}

	private String quote(String value) {
		// Example: under CSV the value a"b becomes "a""b" and a,b becomes "a,b"; under EXCEL a
		// comma alone leaves the value as is, but a tab wraps it.
		boolean needs = value.indexOf(separator) >= 0 || value.indexOf('"') >= 0 || value.indexOf('\n') >= 0;
		return needs ? '"' + value.replace("\"", "\"\"") + '"' : value;
	}
}
