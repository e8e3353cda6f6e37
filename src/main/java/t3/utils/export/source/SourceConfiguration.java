package t3.utils.export.source;

/**
 * The source of a transfer as its pages describe it.
 */
public interface SourceConfiguration {

	/** E.g. "local > shop > orders". */
	String getDescription();
}
