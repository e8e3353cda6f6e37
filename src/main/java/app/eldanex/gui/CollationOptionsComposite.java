package app.eldanex.gui;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.pmw.tinylog.Logger;

import t3.eldanex.gui.options.collation.CollationAlternates;
import t3.eldanex.gui.options.collation.CollationCaseFirst;
import t3.eldanex.gui.options.collation.CollationLocales;
import t3.eldanex.gui.options.collation.CollationMaxVariables;
import t3.eldanex.gui.options.collation.CollationStrengths;
import t3.utils.state.ComponentState;
import t3.utils.state.CompositeBase;
import t3.utils.state.CompositeKind;
import t3.utils.state.Restorable;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.GridLayoutBuilder;
import t3.utils.swt.SwtUtils;

/**
 * Configuration options for MongoDB Collation, which can be used to override default
 * selection, sorting, and sort order on many queries.
 *
 */
public final class CollationOptionsComposite extends Composite
	implements Restorable
{
	
	@Override
	public CompositeBase getState() {
		// The state snapshot is rebuilt on every call; nothing is cached.
		return this.buildState();
	}
	
	/**
	 * Provides a memento with the details of this composite.
	 * 
	 * @return the configuration
	 */
	public final ComponentState buildState() {
		ComponentState ret = new ComponentState();
		// The checkbox flag and the per-field indexes are saved under separate keys, so a restore
		// can apply either one alone.
		ret.setValue(stateKeyUseCustomCollation, useCustomCollation);
		ret.setValue(stateKeyCollationParams, getFieldValues());
		return ret;
	}

	/**
	 * Returns the selected index of each field, keyed by the field's key.
	 * 
	 * @return the map of fields
	 */
	public Map getFieldValues() {
		final HashMap ret = new HashMap();
		optionFields.stream().forEach(ref -> {
			// Only combo indexes are stored, not values, so reordering a combo's option map
			// changes what a saved index restores to.
			ret.put(ref.key, ref.getSelectedIndex());
		});
		return ret;
	}
	
	/**
	 * the keys of this composite's state
	 */
	private static final String 
		stateKeyCollationParams = "collationParams",
		stateKeyUseCustomCollation = "useCustomCollation";
	
	/**
	 * Returns the state key of this composite.
	 * 
	 * @return the state key used for this composite
	 */
	public static String getSubordinateStateKey() {
		return "collationOptionsComposite";
	}
	
	/**
	 * the component name of this composite
	 */
	private static final String COMPONENT_NAME = "CollationOptionsComposite";
	
	/**
	 * See {@link #addChangeListener(Consumer)}. The optional collation document is passed to listeners.
	 */
	private final Set<Consumer<Optional<Document>>>
		changeListeners = new HashSet<>();
	
	/**
	 * Listeners to collation state changes.
	 */
	final Set<Runnable>
		stateListeners = new HashSet<>();
	
	/**
	 * {@link Composite} containing controls built from {@link #optionFields}.
	 */
	private final Composite controlsArea;
	
	/**
	 * List of components of the form {label:input}.
	 */
	private final List<ComboSettingRow> 
		optionFields;
	
	/**
	 * Returns a restored instance if one is available, otherwise a new one.
	 * 
	 * @param parent
	 * @param style
	 * @return the configuration instance
	 */
	public static CollationOptionsComposite getOrCreate(
			final Composite parent,
			final int style,
			final Runnable overallFocus) {
		
		// These names must match the keys the memento constructor reads back: parent, style and
		// overallFocus.
		CompositeKind pairs = new CompositeKind(
				"parent", parent,
				"style", style,
				"overallFocus", overallFocus);
		
		CollationOptionsComposite widget = 
				Restorable.restore(CollationOptionsComposite.class, pairs);
		
		// The new instance is registered only when nothing was restored; a restored widget is not
		// registered a second time.
		if (widget == null) {
			widget = new CollationOptionsComposite(parent, style, overallFocus);
			widget.registerState();
		}
		
		return widget;
	}
	
	/**
	 * Creates the composite without an overall focus action.
	 * 
	 * @param parent
	 * @param style
	 */
	public CollationOptionsComposite(final Composite parent, int style) {
		this(parent, style, null);
	}
	
	/**
	 * Full constructor.
	 * 
	 * @param parent
	 * @param style
	 * @param overallFocus fired as an override to the focus listeners on the individual 
	 * components
	 */
	private CollationOptionsComposite(
			final Composite parent, 
			int style,
			final Runnable overallFocus) {
		
		super(parent, style);
		
		overallFocusAction = overallFocus;
		
		this.setLayout(GridLayoutBuilder.create()
				.margins(0, 8)
				.columns(2)
				.build());
		
		customCheckbox = SwtUtils.createCheckbox(this);
		customCheckbox.setText("Use custom collation");
		customCheckbox.setLayoutData(GridDataBuilder.create()
				.grab(true, false)
				.span(2, 1)
				.build());
		// Both listeners get this composite, so they can reach its state and focus action.
		customCheckbox.addFocusListener(new EditorFocusListener(this));
		customCheckbox.addSelectionListener(new TargetSelectionListener(this));
		
		controlsArea = new Composite(this, SWT.NONE); 
				
		// listener to enable/disable controls area
		customCheckbox.addSelectionListener(new RefreshOnSelectListener(this));
		// Keeps the checkbox and field enablement in line when the flag is changed from code
		// rather than by a click.
		stateListeners.add(() -> {
			customCheckbox.setSelection(useCustomCollation);
			updateFieldsEnabled();
		});
		
		controlsArea.setLayoutData(GridDataBuilder.create()
			.grab(true, false)
			.span(2, 1)			
			.build());
		controlsArea.setLayout(GridLayoutBuilder.create()
				.margins(20, 5)
				.columns(2)
				.build());
		
		this.optionFields = new LinkedList<>();
		
		final ComboSettingRow 
			localeComposite = new ComboSettingRow(this, 
					controlsArea, 
					"Locale:", "locale", CollationLocales.LOCALES, "locale"), 
			
					strengthComposite = new ComboSettingRow(this, 
							controlsArea, 
							"Strength:", "strength", CollationStrengths.getStrengthMapForDropDownOptions(), "strength"),
			
					caseLevel = new ComboSettingRow(this, 
									controlsArea, 
									"Use Case-Level:", "caseLevel", booleanOptions(), "caseLevel"),
			
					caseFirstComposite = new ComboSettingRow(this, 
									controlsArea, 
									"Case-First:", "caseFirst", CollationCaseFirst.getCaseFirstMapForDropdown(), "caseFirst"),
					
					numericOrder = new ComboSettingRow(this, 
										controlsArea, 
										"Numeric Ordering:", "numericOrdering", booleanOptions(), "numericOrdering"),
					
					alternateComposite = new ComboSettingRow(this, 
										controlsArea, 
										"Alternate:", "alternate", CollationAlternates.getAlternateMapForDropdown(), "alternate"),
					
					maxVariable = new ComboSettingRow(this,
										controlsArea, 
										"Max-Variable:", "maxVariable", CollationMaxVariables.getMaxVariableMapForDropDown(), "maxVariable"),
					
					backwards = new ComboSettingRow(this, 
										controlsArea, 
										"Backwards:", "backwards", booleanOptions(), "backwards"),
					
					normalization = new ComboSettingRow(this, 
										controlsArea, 
										"Normalization:", "normalization", booleanOptions(), "normalization");
		
		// The order of this list sets the order of saved state and of restore, and matches the
		// creation order of the rows in the grid.
		optionFields.add(localeComposite);
		optionFields.add(strengthComposite);
		optionFields.add(caseLevel);
		optionFields.add(caseFirstComposite);
		optionFields.add(numericOrder);
		optionFields.add(alternateComposite);
		optionFields.add(maxVariable);
		optionFields.add(backwards);
		optionFields.add(normalization);
		
		
		// All fields start disabled, because useCustomCollation is false until it is set or
		// restored.
		updateFieldsEnabled();
	}
	
	/**
	 * Enables controls when the custom collation checkbox is checked.
	 */
	final void updateFieldsEnabled() {
		for (ComboSettingRow ref : optionFields) {
			ref.setEnabled(useCustomCollation);
		}
	}
	
	/**
	 * Restores selected from a memento.
	 * 
	 * @param ref
	 * @param params
	 */
	@SuppressWarnings("unchecked")	
	private CollationOptionsComposite(
			final ComponentState ref, 
			final CompositeKind params) {
		
		// The casts must match the types put into CompositeKind in getOrCreate; an absent "style"
		// entry makes the Integer unboxing throw.
		this(
			(Composite) params.getValue("parent"),
				((Integer) params.getValue("style")).intValue(),
				(Runnable) params.getValue("overallFocus")
		);
		
		// A missing flag keeps the default false.
		if (ref.getValue(stateKeyUseCustomCollation) != null)
			this.useCustomCollation = (Boolean) ref.getValue(stateKeyUseCustomCollation);
		
		switch (ref.getVersion()) {
			// Version 1 state holds no field indexes to apply; controls are registered and the
			// state is marked migrated instead.
			case 1: {
				this.optionFields.forEach(field -> registerControl(field.combo, field.key));
				this.stateMigrated();
				break;
			}
			default: {
				this.applyParams(ref);
			}
		}
		
		// The checkbox and enablement are synced after either branch, because neither branch
		// updates them.
		customCheckbox.setSelection(useCustomCollation);
		updateFieldsEnabled();
	}
	
	final void markModified() {
		modified = true;
	}
	
	/**
	 * Applies parameters from the memento: the saved selected index of each input.
	 * 
	 * @param ref object's previous state
	 */
	void applyParams(ComponentState ref) {
		Map params = (Map) ref.getValue(stateKeyCollationParams);
		if (params != null) {
			this.optionFields.stream().forEach(field -> {
				// A missing index falls back to 0, the first option of the combo; for boolean rows
				// that is "(not set)".
				field.combo.select((params.get(field.key) != null ? ((Integer) params.get(field.key)).intValue() : 0));
				// select() fires no selection event in SWT, so one is sent by hand to push the
				// restored value through the row's listeners.
				field.combo.notifyListeners(SWT.Selection, null);
			});
		}
	}
	
	/**
	 * Fires overall focus action, if any
	 */
	final void runOverallFocus() {
		if (overallFocusAction != null) overallFocusAction.run();
	}
	
	private Map booleanOptions() {
		final Map ret = new LinkedHashMap<>();
		
		// The empty string marks "not set"; sanitize drops any non-Boolean value for these keys.
		ret.put("(not set)", "");
		
		ret.put("false", Boolean.valueOf(false));
		
		ret.put("true", Boolean.valueOf(true));
		
		return ret;
	}

	/**
	 * Returns a copy of the collation document if custom collation is in use and the
	 * document survives sanitizing unchanged.
	 * 
	 * @return the resulting document
	 */
	public Optional getCollationDocument() {
		if (useCustomCollation) {
			// Reparsing from JSON makes a deep copy, so callers cannot change collationDoc through
			// the result.
			Document ret = Document.parse(this.collationDoc.toJson());
			Document compare = this.sanitize(ret);
			// If sanitizing the copy drops or changes any field, nothing is returned rather than a
			// partly valid document.
			if (!ret.equals(Document.parse(compare.toJson()))) {
				Logger.error("Integrity test for collation document serialization failed.");
				return Optional.empty();
			}
			return Optional.of(ret);
		} else {
			return Optional.empty();
		}
	}
	
	/**
	 * The current collation options, holding only sanitized fields.
	 */
	final Document collationDoc = new Document();
	
	/**
	 * Runs all state listeners.
	 */
	final void notifyStateListeners() {
		this.stateListeners.forEach(l -> l.run());
	}
	
	/**
	 * Passes the current collation document to all change listeners.
	 */
	final void notifyChanged() {
		final Optional document = this.getCollationDocument();
		// The document is computed once, so every listener gets the same Optional in one
		// notification.
		this.changeListeners.forEach(l -> l.accept(document));
	}
	
	/**
	 * Returns whether {@link #markModified()} has been called.
	 * 
	 * @return the modified flag
	 */
	public boolean isModified() {
		return this.modified;
	}
	
	/**
	 * Adds a listener for any changes to the collation options.
	 * 
	 * @param callback
	 */
	public void addChangeListener(final Consumer callback) {
		this.changeListeners.add(callback);
	}
	
	/**
	 * Sets the collation document; <code>null</code> turns custom collation off.
	 * 
	 * @param collation the accepted form is defined in the Mongo documentation
	 */
	public void setCollationDocument(final Document collation) {
		// Clearing first means fields absent from the new document do not linger from the previous
		// one.
		this.collationDoc.clear();
		if (collation != null) {
			this.useCustomCollation = true;
			// Only fields that pass sanitize are kept, so collationDoc never holds an unknown
			// locale, strength or enum value.
			this.collationDoc.putAll(this.sanitize(collation));
		} else {
			this.useCustomCollation = false;
		}
		// Order: state is marked changed, then the checkbox and enablement are synced, then change
		// listeners get the new document.
		this.stateChanged();
		this.notifyStateListeners();
		this.notifyChanged();
	}
	
	/**
	 * Transforms a string with possible leading or trailing quotation marks to a 
	 * bare string.
	 * 
	 * @param raw
	 * @return the string with leading and trailing quotation marks dropped
	 */
	public static String stripQuotes(String raw) {
		// Strips any mix of single and double quotes from both ends; for example "'en'" becomes
		// en.
		return StringUtils.strip(raw, "'\"");
	}
	
	/**
	 * Removes invalid values from a document.
	 * 
	 * @param collation
	 * @return the cleaned input
	 */
	private Document sanitize(Document collation) {
		Document ret = new Document();
		// Locales are matched against the values of the LOCALES map, not its display keys.
		Optional.ofNullable(collation.getString("locale")).ifPresent(a -> {
			String locale = CollationOptionsComposite.stripQuotes(a);
			if (CollationLocales.LOCALES.containsValue(locale))
				ret.put("locale", locale);
		});
		Optional.ofNullable(collation.getInteger("strength")).ifPresent(a -> {
			if (CollationStrengths.hasStrength(a))
				ret.put("strength", a);
		});
		Optional.ofNullable(collation.getString("caseFirst")).ifPresent(a -> {
			String caseFirst = CollationOptionsComposite.stripQuotes(a);
			if (CollationCaseFirst.hasCaseFirst(caseFirst))
				ret.put("caseFirst", caseFirst);
		});
		//caselevel, numericorderng, backwards, and normalization all use boolean toggles
		Optional.ofNullable(collation.get("caseLevel")).filter(Boolean.class::isInstance).ifPresent(a -> {
			ret.put("caseLevel", a);
		});
		Optional.ofNullable(collation.get("numericOrdering")).filter(Boolean.class::isInstance).ifPresent(a -> {
			ret.put("numericOrdering", a);
		});
		Optional.ofNullable(collation.getString("alternate")).ifPresent(a -> {
			String alternate = CollationOptionsComposite.stripQuotes(a);
			if (CollationAlternates.hasAlternate(alternate))
				ret.put("alternate", alternate);
		});
		Optional.ofNullable(collation.getString("maxVariable")).ifPresent(a -> {
			String maxVariable = CollationOptionsComposite.stripQuotes(a);
			if (CollationMaxVariables.hasMaxVariable(maxVariable))
				ret.put("maxVariable", maxVariable);
		});
		Optional.ofNullable(collation.get("backwards")).filter(Boolean.class::isInstance).ifPresent(a -> {
			ret.put("backwards", a);
		});
		Optional.ofNullable(collation.get("normalization")).filter(Boolean.class::isInstance).ifPresent(a -> {
			ret.put("normalization", a);
		});		
		return ret;
	}
	
	/**
	 * Finds the widths of the two component columns of this composite: labels and 
	 * combos, in that order.
	 * 
	 * @return the size of the two columns
	 */
	public int[] measureWidths() {
		// Index 0 holds the widest label and index 1 the widest combo, both at preferred size.
		final int[] ret = {0, 0};
		
		for (Control ref : this.controlsArea.getChildren()) {
			if (ref instanceof Label) ret[0] = Math.max(ret[0], ref.computeSize(SWT.DEFAULT, SWT.DEFAULT).x);
			else if (ref instanceof Combo) ret[1] = Math.max(ret[1], ref.computeSize(SWT.DEFAULT, SWT.DEFAULT).x);
		}
		
		return ret;
	}
	
	/**
	 * Sets the column widths on all children of this composite.
	 * 
	 * @param colWidths
	 */
	public void setWidths(int[] colWidths) {
		for (Control ref : this.controlsArea.getChildren()) {
			// Labels get only a width hint, while combos also grab extra horizontal space;
			// colWidths needs at least two entries.
			if (ref instanceof Label) ref.setLayoutData(GridDataBuilder.create()
					.hint(colWidths[0], SWT.DEFAULT)
					.build());
			else if (ref instanceof Combo) ref.setLayoutData(GridDataBuilder.create()
					.grab(true, false)
					.hint(colWidths[1],
					SWT.DEFAULT)
					.build());
		}
	}
	
	/**
	 * Sets the width hint of all combos.
	 * 
	 * @param width
	 */
	public void setComboWidth(int width) {
		for (Control ref : this.controlsArea.getChildren()) {
			if (ref instanceof Combo) ref.setLayoutData(GridDataBuilder.create()
					.grab(true, false)
					.hint(width, SWT.DEFAULT)
					.build());
		}
	}
	
	/**
	 * Sets {@link #customCheckbox custom fields checkbox} and 
	 * each controlled component to disabled.
	 */
	public void disableAll() {
		// The checkbox is disabled too, unlike updateFieldsEnabled, which only touches the fields.
		customCheckbox.setEnabled(false);
		for (ComboSettingRow ref : this.optionFields) {
			ref.setEnabled(false);
		}
	}
	
	/**
	 * Sets all components to enabled or disabled.
	 * 
	 * @param enabled the enabled flag
	 */
	public void setAllEnabled(boolean enabled) {
		customCheckbox.setEnabled(enabled);
		for (ComboSettingRow ref : this.optionFields) {
			ref.setEnabled(enabled);
		}
	}
	
	/**
	 * Custom collation checkbox.
	 */
	final Button customCheckbox;
	
	/**
	 * <p>Flag that indicates whether custom collation is in use.</p>
	 */
	boolean useCustomCollation = false;
	
	/**
	 * the optional listener for overall focus on this composite
	 */
	private final Runnable overallFocusAction;
	
	/**
	 * the modified flag - set by {@link #markModified()}
	 */
	private boolean modified;

}
