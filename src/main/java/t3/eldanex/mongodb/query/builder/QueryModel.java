package t3.eldanex.mongodb.query.builder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.bson.Document;
import org.bson.json.JsonMode;
import org.bson.json.JsonWriterSettings;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;

import t3.utils.conversion.ConversionException;
import t3.utils.mongo.json.parse.ProjectionParser;
import t3.utils.query.find.FindQuery;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.GridLayoutBuilder;

/**
 * The visual query builder: the fields of the collection on the left; on the right the conditions
 * of the query, the fields of the projection and the sort order, each a list of rows, and skip and
 * limit. It writes the query, projection and sort as mongo shell text, and reads a find query back
 * into rows when its parts are simple enough to show as rows.
 */
public class QueryModel extends Composite {

	/** The operators a query condition offers; "=" compares for equality. */
	static final List<String> OPERATORS = List.of("=", "$ne", "$gt", "$gte", "$lt", "$lte", "$in", "$nin", "$exists",
			"$regex");

	/**
	 * Shell mode writes values as the shell types them, e.g. ObjectId("..."), so toShell output
	 * can be typed back into a row.
	 */
	private static final JsonWriterSettings SHELL = JsonWriterSettings.builder().outputMode(JsonMode.SHELL).build();

	private final org.eclipse.swt.widgets.List fieldList;
	private final Combo matchCombo;
	private final Section filterEditor;
	private final Section projectionEditor;
	private final Section sortEditor;
	private final Spinner skipSpinner;
	private final Spinner limitSpinner;
	/**
	 * The items of every row's field combo; starts empty until setFieldNames.
	 */
	private String[] fieldNames = new String[0];

	/** The kinds of rows. */
	enum Kind {
		FILTER, PROJECTION, SORT
	}

	/**
	 * One part of the query: its rows of field, operator or order, and value. Every change is
	 * reported to the part's listener.
	 */
	public final class Section extends Composite {

		private final Kind kind;
		private final Listener changed;
		/**
		 * Each row is exactly four children in this order: field combo, operator combo, value
		 * text, remove button. getRows and setFieldNames step through them in fours.
		 */
		private final Composite rows;

		Section(Composite parent, String title, Kind kind, Listener changed) {
			super(parent, SWT.NONE);
			this.kind = kind;
			this.changed = changed;
			setLayout(GridLayoutBuilder.create().columns(2).margins(0, 2).build());
			setLayoutData(GridDataBuilder.create().fill(true, false).build());
			Label label = new Label(this, SWT.NONE);
			label.setText(title);
			label.setLayoutData(GridDataBuilder.create().fill(true, false).build());
			Button add = new Button(this, SWT.PUSH);
			add.setText("+");
			add.setToolTipText("Add a row");
			// The new row is empty, so getRows skips it until a field is typed; addRow still fires
			// a change.
			add.addListener(SWT.Selection, event -> addRow(null, null, null));
			rows = new Composite(this, SWT.NONE);
			rows.setLayout(GridLayoutBuilder.create().columns(4).margins(0, 0).build());
			rows.setLayoutData(GridDataBuilder.create().fill(true, false).span(2, 1).build());
		}

		/** Adds a row with the field, operator (or order) and value given; nulls leave them empty. */
		public void addRow(String field, String operator, String value) {
			Combo fieldCombo = new Combo(rows, SWT.DROP_DOWN);
			fieldCombo.setItems(fieldNames);
			fieldCombo.setText(field == null ? "" : field);
			fieldCombo.setLayoutData(GridDataBuilder.create().fill(true, false).hint(120, SWT.DEFAULT).build());
			Combo operatorCombo = new Combo(rows, SWT.READ_ONLY);
			switch (kind) {
				case FILTER -> operatorCombo.setItems(OPERATORS.toArray(new String[0]));
				case PROJECTION -> operatorCombo.setItems("include", "exclude");
				case SORT -> operatorCombo.setItems("ascending", "descending");
			}
			// An operator not in the list gives -1, and Math.max then selects the first item: "=",
			// "include" or "ascending".
			int selected = operator == null ? 0 : Arrays.asList(operatorCombo.getItems()).indexOf(operator);
			operatorCombo.select(Math.max(0, selected));
			Text valueText = new Text(rows, SWT.BORDER);
			valueText.setLayoutData(GridDataBuilder.create().fill(true, false).hint(100, SWT.DEFAULT).build());
			valueText.setText(value == null ? "" : value);
			// Projection and sort rows keep a hidden value box so every row still has four
			// children.
			valueText.setVisible(kind == Kind.FILTER);
			Button remove = new Button(rows, SWT.PUSH);
			remove.setText("x");
			remove.setToolTipText("Remove the row");
			remove.addListener(SWT.Selection, event -> {
				// All four widgets go, keeping the children a whole number of rows.
				fieldCombo.dispose();
				operatorCombo.dispose();
				valueText.dispose();
				remove.dispose();
				relayout();
				// Fired after the disposal, so the listener already sees the rows without this
				// one.
				fire();
			});
			fieldCombo.addListener(SWT.Modify, event -> fire());
			operatorCombo.addListener(SWT.Selection, event -> fire());
			valueText.addListener(SWT.Modify, event -> fire());
			relayout();
			// Every added row fires, so setQuery fires once per row it shows.
			fire();
		}

		/** Removes every row. */
		public void reset() {
			// Does not fire; clear() and reset() leave listeners unnotified.
			for (Control child : rows.getChildren()) {
				child.dispose();
			}
			relayout();
		}

		/** The rows: field, operator (or order) and value, for rows with a field. */
		List<String[]> getRows() {
			List<String[]> result = new ArrayList<>();
			Control[] children = rows.getChildren();
			// i + 3 < length ignores a trailing incomplete row.
			for (int i = 0; i + 3 < children.length; i += 4) {
				String field = ((Combo) children[i]).getText().strip();
				// Rows with a blank field are left out of every generated text.
				if (!field.isEmpty()) {
					result.add(new String[] { field, ((Combo) children[i + 1]).getText(), ((Text) children[i + 2]).getText() });
				}
			}
			return result;
		}

		private void relayout() {
			// Layout is skipped once the builder is disposed.
			if (!QueryModel.this.isDisposed()) {
				QueryModel.this.layout(true, true);
			}
		}

		private void fire() {
			if (changed != null) {
				Event event = new Event();
				// The section is the event's widget, so one listener can tell the sections apart.
				event.widget = this;
				changed.handleEvent(event);
			}
		}
	}

	/**
	 * A builder in the parent; the listeners hear of changes to the query, the projection and the
	 * sort, and run is called by the builder's Run button.
	 */
	public static QueryModel create(Composite parent, Listener filterChanged, Listener projectionChanged,
			Listener sortChanged, Runnable run) {
		return new QueryModel(parent, filterChanged, projectionChanged, sortChanged, run);
	}

	QueryModel(Composite parent, Listener filterChanged, Listener projectionChanged, Listener sortChanged, Runnable run) {
		super(parent, SWT.NONE);
		setLayout(GridLayoutBuilder.create().columns(2).margins(5, 5).build());
		setLayoutData(GridDataBuilder.create().fill(true, true).build());

		Composite fields = new Composite(this, SWT.NONE);
		fields.setLayout(GridLayoutBuilder.create().margins(0, 0).build());
		fields.setLayoutData(GridDataBuilder.create().fill(false, true).hint(150, SWT.DEFAULT).build());
		Label fieldsLabel = new Label(fields, SWT.NONE);
		fieldsLabel.setText("Fields (double-click to query)");
		fieldList = new org.eclipse.swt.widgets.List(fields, SWT.BORDER | SWT.V_SCROLL | SWT.SINGLE);
		fieldList.setLayoutData(GridDataBuilder.create().fill(true, true).build());

		Composite parts = new Composite(this, SWT.NONE);
		parts.setLayout(GridLayoutBuilder.create().margins(0, 0).build());
		parts.setLayoutData(GridDataBuilder.create().fill(true, true).build());
		Composite match = new Composite(parts, SWT.NONE);
		match.setLayout(GridLayoutBuilder.create().columns(2).margins(0, 0).build());
		Label matchLabel = new Label(match, SWT.NONE);
		matchLabel.setText("Match");
		matchCombo = new Combo(match, SWT.READ_ONLY);
		matchCombo.setItems("all conditions ($and)", "any condition ($or)");
		matchCombo.select(0);
		filterEditor = new Section(parts, "Query", Kind.FILTER, filterChanged);
		// The match choice changes getFilter's text, so it counts as a query change.
		matchCombo.addListener(SWT.Selection, event -> filterEditor.fire());
		projectionEditor = new Section(parts, "Projection", Kind.PROJECTION, projectionChanged);
		sortEditor = new Section(parts, "Sort", Kind.SORT, sortChanged);

		Composite paging = new Composite(parts, SWT.NONE);
		paging.setLayout(GridLayoutBuilder.create().columns(5).margins(0, 2).build());
		Label skipLabel = new Label(paging, SWT.NONE);
		skipLabel.setText("Skip");
		skipSpinner = new Spinner(paging, SWT.BORDER);
		// A Spinner's maximum defaults to 100; raised so any int skip or limit can be entered.
		skipSpinner.setMaximum(Integer.MAX_VALUE);
		Label limitLabel = new Label(paging, SWT.NONE);
		limitLabel.setText("Limit");
		limitSpinner = new Spinner(paging, SWT.BORDER);
		limitSpinner.setMaximum(Integer.MAX_VALUE);
		Button runButton = new Button(paging, SWT.PUSH);
		runButton.setText("Run");
		runButton.addListener(SWT.Selection, event -> {
			if (run != null) {
				run.run();
			}
		});

		// Double-click (or Enter) on a field adds an equality condition on it.
		fieldList.addListener(SWT.DefaultSelection, event -> {
			String[] selection = fieldList.getSelection();
			if (selection.length == 1) {
				filterEditor.addRow(selection[0], "=", null);
			}
		});
	}

	public Section getFilterEditor() {
		return filterEditor;
	}

	public Section getProjectionEditor() {
		return projectionEditor;
	}

	public Section getSortEditor() {
		return sortEditor;
	}

	/** The fields offered, in the field list and in the rows' field boxes. */
	public void setFields(List<String> fields) {
		setFieldNames(fields == null ? new String[0] : fields.toArray(new String[0]));
	}

	public void setFieldNames(String[] names) {
		// A copy, so later changes to the caller's array don't reach the combos.
		fieldNames = names == null ? new String[0] : names.clone();
		fieldList.setItems(fieldNames);
		for (Section section : List.of(filterEditor, projectionEditor, sortEditor)) {
			Control[] children = section.rows.getChildren();
			// Every fourth child, starting at 0, is a row's field combo.
			for (int i = 0; i < children.length; i += 4) {
				Combo field = (Combo) children[i];
				String text = field.getText();
				// Setting the items clears a combo's text, so the typed text is saved before and
				// put back after.
				field.setItems(fieldNames);
				field.setText(text);
			}
		}
	}

	/** Removes the rows and the skip and limit. */
	public void clear() {
		filterEditor.reset();
		projectionEditor.reset();
		sortEditor.reset();
		skipSpinner.setSelection(0);
		limitSpinner.setSelection(0);
		// Programmatic selections send no events, so clearing notifies no listener.
		matchCombo.select(0);
	}

	/** Removes the rows, the skip and limit and the fields. */
	public void reset() {
		clear();
		setFieldNames(new String[0]);
	}

	/** The query as mongo shell text; {} for none. */
	public String getFilter() {
		List<String> conditions = new ArrayList<>();
		List<String> fields = new ArrayList<>();
		for (String[] row : filterEditor.getRows()) {
			String value = literal(row[2]);
			// "=" writes the value itself; other operators nest, e.g. (age, $gt, 30) gives age: {
			// $gt: 30 }.
			String condition = "=".equals(row[1]) ? value : "{ " + row[1] + ": " + value + " }";
			conditions.add(key(row[0]) + ": " + condition);
			fields.add(row[0]);
		}
		if (conditions.isEmpty()) {
			return "{}";
		}
		// $or needs at least two conditions; a single condition is written plain even with "any"
		// chosen.
		boolean any = matchCombo.getSelectionIndex() == 1 && conditions.size() > 1;
		// The same field twice cannot be two keys of one document, so the conditions go into an
		// $and array instead, e.g. { $and: [ { a: { $gt: 1 } }, { a: { $lt: 5 } } ] }.
		boolean repeated = fields.stream().distinct().count() < fields.size();
		if (any || repeated) {
			return "{ " + (any ? "$or" : "$and") + ": [ " + String.join(", ", conditions.stream().map(c -> "{ " + c + " }").toList())
					+ " ] }";
		}
		// e.g. { age: { $gt: 30 }, name: "Bob" }.
		return "{ " + String.join(", ", conditions) + " }";
	}

	/** The projection as mongo shell text; {} for none. */
	public String getProjection() {
		List<String> entries = new ArrayList<>();
		for (String[] row : projectionEditor.getRows()) {
			// Anything but "exclude" writes 1, e.g. { name: 1, _id: 0 }.
			entries.add(key(row[0]) + ": " + ("exclude".equals(row[1]) ? "0" : "1"));
		}
		return entries.isEmpty() ? "{}" : "{ " + String.join(", ", entries) + " }";
	}

	/** The sort as mongo shell text; {} for none. */
	public String getSort() {
		List<String> entries = new ArrayList<>();
		for (String[] row : sortEditor.getRows()) {
			// Row order is the sort priority, e.g. { age: -1, name: 1 }.
			entries.add(key(row[0]) + ": " + ("descending".equals(row[1]) ? "-1" : "1"));
		}
		return entries.isEmpty() ? "{}" : "{ " + String.join(", ", entries) + " }";
	}

	public int getSkip() {
		return skipSpinner.getSelection();
	}

	public int getLimit() {
		return limitSpinner.getSelection();
	}

	/**
	 * Whether the query is on the database and collection and its query, projection and sort can
	 * be shown as rows.
	 */
	public boolean matches(FindQuery query, String database, String collection) throws ConversionException {
		if (query == null || !equal(query.getDatabase(), database) || !equal(query.getCollection(), collection)) {
			return false;
		}
		Document filter = query.getFilter() == null ? new Document() : query.getFilter();
		for (Map.Entry<String, Object> entry : filter.entrySet()) {
			// Top-level operators such as $and or $or have no row form.
			if (entry.getKey().startsWith("$")) {
				return false;
			}
			// A value that is a one-key document is taken as operator and operand; its key must be
			// a listed operator.
			if (entry.getValue() instanceof Document condition && condition.size() == 1) {
				if (!OPERATORS.contains(condition.keySet().iterator().next())) {
					return false;
				}
			} else if (entry.getValue() instanceof Document) {
				return false;
			}
		}
		// Projection and sort values must all be numbers or booleans.
		return isFlat(query.getProjection()) && isFlat(query.getSort());
	}

	/** Shows the query, which {@link #matches} accepted, as rows. */
	public void setQuery(FindQuery query) {
		// Precondition: matches accepted the query; any other filter would still be forced into
		// rows.
		clear();
		if (query.getFilter() != null) {
			for (Map.Entry<String, Object> entry : query.getFilter().entrySet()) {
				if (entry.getValue() instanceof Document condition && condition.size() == 1) {
					String operator = condition.keySet().iterator().next();
					filterEditor.addRow(entry.getKey(), operator, toShell(condition.get(operator)));
				} else {
					filterEditor.addRow(entry.getKey(), "=", toShell(entry.getValue()));
				}
			}
		}
		if (query.getProjection() != null) {
			query.getProjection().forEach((field, value) -> projectionEditor.addRow(field,
					isZero(value) ? "exclude" : "include", null));
		}
		if (query.getSort() != null) {
			query.getSort().forEach((field, value) -> sortEditor.addRow(field,
					value instanceof Number n && n.intValue() < 0 ? "descending" : "ascending", null));
		}
		// Negative skip or limit is shown as 0.
		skipSpinner.setSelection(Math.max(0, query.getSkip()));
		limitSpinner.setSelection(Math.max(0, query.getLimit()));
	}

	private static boolean isFlat(Document document) {
		return document == null || document.values().stream().allMatch(v -> v instanceof Number || v instanceof Boolean);
	}

	private static boolean isZero(Object value) {
		return value instanceof Number n ? n.intValue() == 0 : Boolean.FALSE.equals(value);
	}

	private static boolean equal(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}

	/** A value as mongo shell text. */
	private static String toShell(Object value) {
		String json = new Document("v", value).toJson(SHELL);
		// The text between the first colon and the last brace is the value: 5 gives {"v": 5}, then
		// "5". The first colon follows the key, so colons inside the value are kept.
		return json.substring(json.indexOf(':') + 1, json.lastIndexOf('}')).strip();
	}

	/** A field name as a key of shell text: quoted unless it is a plain name. */
	static String key(String field) {
		// e.g. "age" stays bare; "a.b" or "first name" are quoted, with backslashes and quotes
		// escaped.
		return field.matches("[A-Za-z_$][A-Za-z0-9_$]*") ? field : "\"" + field.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	/**
	 * A typed value as shell text: as typed when it is a shell value (a number, true, a quoted
	 * string, ObjectId(...), an array ...), else quoted as a string.
	 */
	static String literal(String text) {
		String value = text == null ? "" : text.strip();
		if (!value.isEmpty()) {
			try {
				// The text is accepted when it parses as a value inside a document, e.g. "30"
				// stays 30.
				new ProjectionParser().parse("{ v: " + value + " }", false);
				return value;
			} catch (ConversionException e) {
				// not a shell value: a string
			}
		}
		// Empty text, or text that does not parse, becomes a quoted string; blank gives "".
		return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}
}
