package t3.utils.doc.elements;

/**
 * The kind of one element of a help document: explaining text or an example to show as code.
 */
public enum DocElementType {
	DESCRIPTION,
	EXAMPLE
}
