package app.utils.docsview;

/**
 * Which documents an operation applies to.
 */
public enum DocumentScope {
  /**
   * Only the current document
   */
  CURRENT_DOCUMENT,
  /**
   * All documents in the result set
   */
  RESULT_SET,
  /**
   * Documents in the result set in which the field is present
   */
  RESULT_SET_WITH_FIELD_PRESENT,
  /**
   * Documents in the result set in which the field is not present
   */
  RESULT_SET_WITH_FIELD_NOT_PRESENT,
  /**
   * All documents
   */
  ALL_DOCUMENTS,
  /**
   * All documents in which the field is present
   */
  ALL_DOCUMENTS_WITH_FIELD_PRESENT,
  /**
   * All documents in which the field is not present
   */
  ALL_DOCUMENTS_WITH_FIELD_NOT_PRESENT
}
