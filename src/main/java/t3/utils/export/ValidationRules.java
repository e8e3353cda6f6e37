package t3.utils.export;

/**
 * What a page of the transfer wizards checks before it can go on: a description of the chosen
 * source, the chosen connection's name, the error that holds it back (null when none) and whether
 * the connection is locked read-only.
 */
public interface ValidationRules {

	String getSourceDescription();

	String getConnectionName();

	String getValidationError();

	boolean isReadOnlyLocked();
}
