/*
 * Decides whether a document or field may be updated, edited or refreshed, and reports the reason
 * through the view callback when it may not. Each guard returns true when it refused, so callers
 * go ahead only on false. Masked values and a missing _id are the usual blockers; editing a field
 * also needs a non-null field that has a parent.
 */
package app.utils.docsview;

import java.util.Optional;

import org.pmw.tinylog.Logger;

import app.query.masking.MaskingUtils;
import t3.utils.document.DocumentAttribute;
import t3.utils.document.DocumentNode;

/**
 * Contains the logic for document editing internals: guards, error messages
 */
final class DocumentEditGuards {
  private static final String EDIT_VALUE_TITLE = "Edit Value";
  private static final String FAILED_RETRIEVE_TITLE = "Failed to retrieve document";

  private DocumentEditGuards() {
  }

  static boolean refuseDocumentUpdate(DocumentAttribute doc,
      DocumentsViewCallback callback) {
    if (MaskingUtils.containsHidden(doc)) {
      callback.showMessage("Update Document",
          "A document with hidden values cannot be updated.");
      return true;
    }
    return false;
  }

  static boolean refuseFieldEdit(DocumentNode field,
      DocumentsViewCallback callback) {
    // The null check comes first so the later calls never dereference a null field; the first
    // failing check decides the message shown.
    if (field == null) {
      callback.showFailure(EDIT_VALUE_TITLE, new Exception("No field found to edit"));
      Logger.error("No field found to edit");
      return true;
    }

    if (MaskingUtils.containsHidden(field)) {
      callback.showFailure(EDIT_VALUE_TITLE, new Exception("Hidden values cannot be edited."));
      return true;
    }

    if (field.getParent() == null) {
      callback.showFailure(EDIT_VALUE_TITLE, new Exception("Field has no parent"));
      Logger.error("edit value: field has no parent");
      return true;
    }

    return false;
  }

  static boolean tryUpdateField(DocumentNode field,
      Object objValue,
      DocumentsViewCallback callback) {
    DocumentAttribute doc = field.getDocument();
    // The first blocker found is reported together with the attempted value, so the view can tie
    // the failure to what was entered.
    Optional<String> oBlockError = findUpdateBlocker(field, doc);

    oBlockError.ifPresent(errorMsg -> {
      Logger.debug("updateFieldValue refused: " + errorMsg);
      callback.reportValueFailure(field, objValue, new Exception(errorMsg));
    });

    return oBlockError.isPresent();
  }

  private static Optional<String> findUpdateBlocker(DocumentNode field,
      DocumentAttribute doc) {
    // The document check runs before the field and id checks, so a document with masked content
    // always gets the _id message.
    if (MaskingUtils.hasHidden(doc)) {
      return Optional.of("The document _id is hidden.");
    }

    if (MaskingUtils.containsHidden(field)) {
      return Optional.of("Hidden values cannot be updated.");
    }

    if (doc.getId() == null) {
      return Optional.of("_id field is currently excluded.");
    }

    return Optional.empty();
  }

  static boolean refuseRefresh(DocumentAttribute doc,
      DocumentsViewCallback callback) {
    if (MaskingUtils.hasHidden(doc)) {
      callback.showFailure(FAILED_RETRIEVE_TITLE, new Exception("The document _id is hidden."));
      return true;
    }

    // This is the same id check as findUpdateBlocker, but it is shown as a retrieval failure and
    // also logged with the document text.
    if (doc.getId() == null) {
      String msg = "_id field is currently excluded.";
      callback.showFailure(FAILED_RETRIEVE_TITLE, new Exception(msg));
      Logger.debug("refreshDocument: " + msg + " (" + doc.toString());
      return true;
    }

    return false;
  }
}
