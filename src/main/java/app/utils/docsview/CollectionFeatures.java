/*
 * Holds the set of enabled actions for a documents collection view and answers, for each action,
 * whether it is currently offered. Every setter adds or removes one enum constant in a single
 * mutable set. Almost every query goes through getFeatures, which strips fifteen editing and
 * import actions whenever isWritable() is false, so a non-writable view hides them without losing
 * the stored choice. A ReadOnlyStatus delegate, supplied or built from ConnectionSettings or
 * flags, answers isReadOnly and isAvailable. The copy and export queries also require
 * isAvailable() to be false.
 */
package app.utils.docsview;

import static app.utils.docsview.CollectionFeature.*;

import com.google.common.collect.Sets;

import java.util.EnumSet;
import java.util.Optional;
import java.util.Set;

import app.utils.connman.ConnectionSettings;

/**
 * Collection of features that may be enabled or disabled
 * 
 */
public class CollectionFeatures implements ReadOnlyStatus {
	/**
	 * The two embedded-field display modes. setEmbeddedMode keeps at most one of them in features,
	 * and findEnabledEmbeddedFeature reads it back by intersecting with this set.
	 */
	public static final EnumSet EMBEDDED_FIELD_FEATURES = EnumSet.of(COLLECTION_SHOW_EMBEDDED_FIELDS,
			COLLECTION_HIDE_EMBEDDED_FIELDS);

	/**
	 * Every constructor assigns this, building a ReadOnlyStatusImpl when none is passed in, so it
	 * is non-null once construction finishes.
	 */
	private ReadOnlyStatus delegate;
	/**
	 * The mutable store behind every setter. A new instance starts with import, the update/remove
	 * dialog, paste and add-document on, and every other action off until a setter turns it on. Of
	 * the is* queries only isRefresh reads it directly; the rest go through getFeatures.
	 */
	private EnumSet features = EnumSet.of(COLLECTION_IMPORT, UPDATE_REMOVE_DIALOG, PASTE_DOCUMENT, COLLECTION_ADD_DOC); // by
																															// default
																															// features
																															// are
																															// enabled

	/**
	 * Get the features that are currently enabled
	 */
	public Set getFeatures() {
		// When writable, callers get an independent EnumSet copy, so changing it does not touch
		// this object. Otherwise they get Guava's unmodifiable difference view, which follows
		// later changes to features. Example: with only the four defaults stored, a non-writable
		// instance reports an empty set, because all four are in the removed list, and
		// isAddDocument answers false although the flag is still stored.
		if (isWritable()) {
			return EnumSet.copyOf(features);
		}
		return Sets.difference(features, EnumSet.of(COLLECTION_EDIT_JSON, COLLECTION_ADD_DOC, COLLECTION_DELETE_DOC, COLLECTION_ADD_KEY, COLLECTION_ADD_COLUMN, COLLECTION_ADD_ELEMENT, COLLECTION_REMOVE_FIELD, COLLECTION_REMOVE_ELEMENT, COLLECTION_REMOVE_MULTIPLE, COLLECTION_RENAME_KEY, COLLECTION_EDIT_VALUE, COLLECTION_ADD_NEW_VALUE, COLLECTION_IMPORT, UPDATE_REMOVE_DIALOG, PASTE_DOCUMENT));
	}

	/**
	 * Refresh is not in the read-only removal list, so reading features directly gives the same
	 * answer getFeatures would.
	 */
	public boolean isRefresh() {
		return features.contains(COLLECTION_REFRESH);
	}

	/**
	 * Passes a null ConnectionSettings, so a null delegate yields a built status with readOnly and
	 * availability both false.
	 */
	public CollectionFeatures(ReadOnlyStatus delegate) {
		this(delegate, null);
	}

	/**
	 * Same as readOnly with availability false.
	 */
	public CollectionFeatures(boolean readOnly) {
		this(readOnly, false);
	}

	/**
	 * A supplied delegate wins, and cs is then ignored. With a null delegate, readOnly comes from
	 * cs.isForceLock() and availability from cs being non-null. For example, a non-null cs whose
	 * isForceLock() is false gives readOnly false and availability true.
	 */
	public CollectionFeatures(ReadOnlyStatus delegate, ConnectionSettings cs) {
		this.delegate = delegate == null
				? createDelegate(cs != null && cs.isForceLock(), cs != null)
				: delegate;
	}

	/**
	 * Unlike the constructor above, cs contributes only its presence. Availability is true for any
	 * non-null cs, and its lock setting is not consulted.
	 */
	public CollectionFeatures(boolean readOnly, ConnectionSettings cs) {
		this.delegate = createDelegate(readOnly, cs != null);
	}

	public CollectionFeatures(boolean readOnly, boolean availability) {
		this.delegate = createDelegate(readOnly, availability);
	}
	/**
	 * Hands this instance to ReadOnlyStatusImpl while a constructor is still running. Field
	 * initialisers have already filled features, but delegate is not assigned until this call
	 * returns.
	 */
	private ReadOnlyStatus createDelegate(boolean readOnly, boolean availability) {
		return new ReadOnlyStatusImpl(this, readOnly, availability); 
	}
	@Override
	public boolean isReadOnly() {
		return delegate.isReadOnly();
	}

	@Override
	public boolean isAvailable() {
		return delegate.isAvailable();
	}

	public void setRefresh(boolean newValue) {
		setFeature(COLLECTION_REFRESH, newValue);
	}

	/**
	 * Because setEmbeddedMode leaves at most one embedded mode in features, this yields that mode,
	 * or empty when none is set.
	 */
	public Optional findEnabledEmbeddedFeature() {
		return Sets.intersection(features, EMBEDDED_FIELD_FEATURES).stream().findFirst();
	}
	public void setEmbeddedMode(CollectionFeature feature) {
		// Both modes are cleared before the argument is checked. Null therefore means no mode, and
		// a constant outside EMBEDDED_FIELD_FEATURES still clears the current mode before
		// IllegalArgumentException is thrown.
		features.removeAll(EMBEDDED_FIELD_FEATURES);
		if (feature == null) {
			return;
		}
		if (!EMBEDDED_FIELD_FEATURES.contains(feature)) {
			throw new IllegalArgumentException();
		}
		features.add(feature);
	}

	/**
	 * Like every query built on getFeatures, this answers false while isWritable() is false, even
	 * though add-document is on by default.
	 */
	public boolean isAddDocument() {
		return getFeatures().contains(COLLECTION_ADD_DOC);
	}

	public void setAddDocument(boolean newValue) {
		setFeature(COLLECTION_ADD_DOC, newValue);
	}

	public boolean isRefreshDocument() {
		return getFeatures().contains(COLLECTION_REFRESH_DOC);
	}

	public void setRefreshDocument(boolean newValue) {
		setFeature(COLLECTION_REFRESH_DOC, newValue);
	}

	public boolean isEditJson() {
		return getFeatures().contains(COLLECTION_EDIT_JSON);
	}

	public void setEditJson(boolean newValue) {
		setFeature(COLLECTION_EDIT_JSON, newValue);
	}

	/**
	 * View JSON is not in the read-only removal list, so it stays offered when isEditJson is
	 * filtered out.
	 */
	public boolean isViewJson() {
		return getFeatures().contains(COLLECTION_VIEW_JSON);
	}

	public void setViewJson(boolean newValue) {
		setFeature(COLLECTION_VIEW_JSON, newValue);
	}

	public boolean isDeleteDocument() {
		return getFeatures().contains(COLLECTION_DELETE_DOC);
	}

	public void setDeleteDocument(boolean newValue) {
		setFeature(COLLECTION_DELETE_DOC, newValue);
	}

	public boolean isAddKey() {
		return getFeatures().contains(COLLECTION_ADD_KEY);
	}

	public void setAddKey(boolean newValue) {
		setFeature(COLLECTION_ADD_KEY, newValue);
	}

	public boolean isAddColumn() {
		return getFeatures().contains(COLLECTION_ADD_COLUMN);
	}

	public void setAddColumn(boolean newValue) {
		setFeature(COLLECTION_ADD_COLUMN, newValue);
	}

	public boolean isAddElement() {
		return getFeatures().contains(COLLECTION_ADD_ELEMENT);
	}

	public void setAddElement(boolean newValue) {
		setFeature(COLLECTION_ADD_ELEMENT, newValue);
	}

	public boolean isRemoveField() {
		return getFeatures().contains(COLLECTION_REMOVE_FIELD);
	}

	public void setRemoveField(boolean newValue) {
		setFeature(COLLECTION_REMOVE_FIELD, newValue);
	}

	public boolean isRemoveElement() {
		return getFeatures().contains(COLLECTION_REMOVE_ELEMENT);
	}

	public void setRemoveElement(boolean newValue) {
		setFeature(COLLECTION_REMOVE_ELEMENT, newValue);
	}

	public boolean isRemoveMultiple() {
		return getFeatures().contains(COLLECTION_REMOVE_MULTIPLE);
	}

	public void setRemoveMultiple(boolean newValue) {
		setFeature(COLLECTION_REMOVE_MULTIPLE, newValue);
	}

	public boolean isSyncAdditionalElementsToTarget() {
		return getFeatures().contains(SYNC_ADDITIONAL_ELEMENTS_TO_TARGET);
	}

	public void setSyncAdditionalElementsToTarget(boolean newValue) {
		setFeature(SYNC_ADDITIONAL_ELEMENTS_TO_TARGET, newValue);
	}

	public boolean isRenameKey() {
		return getFeatures().contains(COLLECTION_RENAME_KEY);
	}

	public void setRenameKey(boolean newValue) {
		setFeature(COLLECTION_RENAME_KEY, newValue);
	}

	public boolean isEditValue() {
		return getFeatures().contains(COLLECTION_EDIT_VALUE);
	}
	
	public void setEditValue(boolean newValue) {
		setFeature(COLLECTION_EDIT_VALUE, newValue);
	}

	public boolean isAddNewValue() {
		return getFeatures().contains(COLLECTION_ADD_NEW_VALUE);
	}

	public void setAddNewValue(boolean newValue) {
		setFeature(COLLECTION_ADD_NEW_VALUE, newValue);
	}

	public boolean isStepInto() {
		return getFeatures().contains(COLLECTION_STEP_INTO);
	}
	
	public void setStepInto(boolean newValue) {
		setFeature(COLLECTION_STEP_INTO, newValue);
	}

	public boolean isStepIntoIndividually() {
		return getFeatures().contains(COLLECTION_STEP_INTO_INDIVIDUALLY);
	}
	
	public void setStepIntoIndividually(boolean newValue) {
		setFeature(COLLECTION_STEP_INTO_INDIVIDUALLY, newValue);
	}

	public boolean isStepOut() {
		return getFeatures().contains(COLLECTION_STEP_OUT);
	}
	
	public void setStepOut(boolean newValue) {
		setFeature(COLLECTION_STEP_OUT, newValue);
	}

	/**
	 * The copy and export queries need both the stored flag and delegate.isAvailable() being
	 * false. For example, with availability true this returns false whatever setCopyDocument was
	 * given. These flags are not touched by the read-only filter.
	 */
	public boolean isCopyDocument() {
		return getFeatures().contains(COLLECTION_COPY_DOC) && !delegate.isAvailable();
	}
	
	public void setCopyDocument(boolean newValue) {
		setFeature(COLLECTION_COPY_DOC, newValue);
	}

	public boolean isCopyDocumentCsv() {
		return getFeatures().contains(COLLECTION_COPY_DOC_CSV) && !delegate.isAvailable();
	}
	
	public void setCopyDocumentCsv(boolean newValue) {
		setFeature(COLLECTION_COPY_DOC_CSV, newValue);
	}

	public boolean isCopyMultipleDocuments() {
		return getFeatures().contains(COLLECTION_COPY_MULTIPLE_DOCS) && !delegate.isAvailable();
	}
	
	public void setCopyMultipleDocuments(boolean newValue) {
		setFeature(COLLECTION_COPY_MULTIPLE_DOCS, newValue);
	}

	public boolean isCopyMultipleDocumentsCsv() {
		return getFeatures().contains(COLLECTION_COPY_MULTIPLE_DOCS_CSV) && !delegate.isAvailable();
	}
	
	public void setCopyMultipleDocumentsCsv(boolean newValue) {
		setFeature(COLLECTION_COPY_MULTIPLE_DOCS_CSV, newValue);
	}

	public boolean isCopyValue() {
		return getFeatures().contains(COLLECTION_COPY_VALUE) && !delegate.isAvailable();
	}
	
	public void setCopyValue(boolean newValue) {
		setFeature(COLLECTION_COPY_VALUE, newValue);
	}

	public boolean isCopyIdAsDate() {
		return getFeatures().contains(COLLECTION_COPY_ID_AS_DATE) && !delegate.isAvailable();
	}
	
	public void setCopyIdAsDate(boolean newValue) {
		setFeature(COLLECTION_COPY_ID_AS_DATE, newValue);
	}

	public boolean isCopyMultipleValues() {
		return getFeatures().contains(COLLECTION_COPY_MULTIPLE_VALUES) && !delegate.isAvailable();
	}
	
	public void setCopyMultipleValues(boolean newValue) {
		setFeature(COLLECTION_COPY_MULTIPLE_VALUES, newValue);
	}

	public boolean isFind() {
		return getFeatures().contains(COLLECTION_FIND);
	}
	
	public void setFind(boolean newValue) {
		setFeature(COLLECTION_FIND, newValue);
	}

	public boolean isExportDocuments() {
		return getFeatures().contains(COLLECTION_EXPORT_DOCS) && !delegate.isAvailable();
	}
	
	public void setExportDocuments(boolean newValue) {
		setFeature(COLLECTION_EXPORT_DOCS, newValue);
	}

	/**
	 * Import is on by default but is in the read-only removal list, as are the update/remove
	 * dialog and paste.
	 */
	public boolean isImport() {
		return getFeatures().contains(COLLECTION_IMPORT);
	}

	public void setImport(boolean newValue) {
		setFeature(COLLECTION_IMPORT, newValue);
	}

	public boolean isFollowId() {
		return getFeatures().contains(COLLECTION_FOLLOW_ID);
	}
	
	public void setFollowId(boolean newValue) {
		setFeature(COLLECTION_FOLLOW_ID, newValue);
	}

	public boolean isBinaryField() {
		return getFeatures().contains(COLLECTION_BINARY_FIELD);
	}

	public void setBinaryField(boolean newValue) {
		setFeature(COLLECTION_BINARY_FIELD, newValue);
	}

	public boolean isExpand() {
		return getFeatures().contains(EXPAND);
	}
	
	public void setExpand(boolean newValue) {
		setFeature(EXPAND, newValue);
	}

	public boolean isExpandRecursive() {
		return getFeatures().contains(EXPAND_RECURSIVE);
	}
	
	public void setExpandRecursive(boolean newValue) {
		setFeature(EXPAND_RECURSIVE, newValue);
	}

	public boolean isCollapse() {
		return getFeatures().contains(COLLAPSE);
	}
	
	public void setCollapse(boolean newValue) {
		setFeature(COLLAPSE, newValue);
	}

	/**
	 * None of the sync queries are in the read-only removal list, so they keep answering from the
	 * stored flag when editing is hidden.
	 */
	public boolean isSyncDocumentToTarget() {
		return getFeatures().contains(SYNC_DOCUMENT_TO_TARGET);
	}
	
	public void setSyncDocumentToTarget(boolean newValue) {
		setFeature(SYNC_DOCUMENT_TO_TARGET, newValue);
	}

	public boolean isSyncDocumentFromTarget() {
		return getFeatures().contains(SYNC_DOCUMENT_FROM_TARGET);
	}
	
	public void setSyncDocumentFromTarget(boolean newValue) {
		setFeature(SYNC_DOCUMENT_FROM_TARGET, newValue);
	}

	public boolean isSyncDocumentToSource() {
		return getFeatures().contains(SYNC_DOCUMENT_TO_SOURCE);
	}
	
	public void setSyncDocumentToSource(boolean newValue) {
		setFeature(SYNC_DOCUMENT_TO_SOURCE, newValue);
	}

	public boolean isSyncDocumentFromSource() {
		return getFeatures().contains(SYNC_DOCUMENT_FROM_SOURCE);
	}
	
	public void setSyncDocumentFromSource(boolean newValue) {
		setFeature(SYNC_DOCUMENT_FROM_SOURCE, newValue);
	}

	public boolean isSyncFieldToTarget() {
		return getFeatures().contains(SYNC_FIELD_TO_TARGET);
	}
	
	public void setSyncFieldToTarget(boolean newValue) {
		setFeature(SYNC_FIELD_TO_TARGET, newValue);
	}

	public boolean isSyncFieldFromTarget() {
		return getFeatures().contains(SYNC_FIELD_FROM_TARGET);
	}
	
	public void setSyncFieldFromTarget(boolean newValue) {
		setFeature(SYNC_FIELD_FROM_TARGET, newValue);
	}

	public boolean isSyncFieldToSource() {
		return getFeatures().contains(SYNC_FIELD_TO_SOURCE);
	}
	
	public void setSyncFieldToSource(boolean newValue) {
		setFeature(SYNC_FIELD_TO_SOURCE, newValue);
	}

	public boolean isSyncFieldFromSource() {
		return getFeatures().contains(SYNC_FIELD_FROM_SOURCE);
	}
	
	public void setSyncFieldFromSource(boolean newValue) {
		setFeature(SYNC_FIELD_FROM_SOURCE, newValue);
	}

	public boolean isSyncAdditionalElementsFromTarget() {
		return getFeatures().contains(SYNC_ADDITIONAL_ELEMENTS_FROM_TARGET);
	}
	
	public void setSyncAdditionalElementsFromTarget(boolean newValue) {
		setFeature(SYNC_ADDITIONAL_ELEMENTS_FROM_TARGET, newValue);
	}

	public boolean isSyncAdditionalElementsToSource() {
		return getFeatures().contains(SYNC_ADDITIONAL_ELEMENTS_TO_SOURCE);
	}
	
	public void setSyncAdditionalElementsToSource(boolean newValue) {
		setFeature(SYNC_ADDITIONAL_ELEMENTS_TO_SOURCE, newValue);
	}

	public boolean isSyncAdditionalElementsFromSource() {
		return getFeatures().contains(SYNC_ADDITIONAL_ELEMENTS_FROM_SOURCE);
	}
	
	public void setSyncAdditionalElementsFromSource(boolean newValue) {
		setFeature(SYNC_ADDITIONAL_ELEMENTS_FROM_SOURCE, newValue);
	}

	public boolean isSyncSelectedToTarget() {
		return getFeatures().contains(SYNC_SELECTED_TO_TARGET);
	}
	
	public void setSyncSelectedToTarget(boolean newValue) {
		setFeature(SYNC_SELECTED_TO_TARGET, newValue);
	}

	public boolean isSyncSelectedToSource() {
		return getFeatures().contains(SYNC_SELECTED_TO_SOURCE);
	}
	
	public void setSyncSelectedToSource(boolean newValue) {
		setFeature(SYNC_SELECTED_TO_SOURCE, newValue);
	}

	public boolean isUpdateRemoveDialog() {
		return getFeatures().contains(UPDATE_REMOVE_DIALOG);
	}
	
	public void setUpdateRemoveDialog(boolean newValue) {
		setFeature(UPDATE_REMOVE_DIALOG, newValue);
	}

	public boolean isPasteDocument() {
		return getFeatures().contains(PASTE_DOCUMENT);
	}
	
	public void setPasteDocument(boolean newValue) {
		setFeature(PASTE_DOCUMENT, newValue);
	}

	/**
	 * Backs every setter except setEmbeddedMode and is never given an embedded mode, which keeps
	 * the at-most-one rule. Adding a constant already present, or removing an absent one, leaves
	 * the set unchanged.
	 */
	private void setFeature(CollectionFeature feature, boolean newValue) {
		if (newValue) {
			this.features.add(feature);
		} else {
			this.features.remove(feature);
		}
	}

}
