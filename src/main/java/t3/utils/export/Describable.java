package t3.utils.export;

import org.eclipse.jface.viewers.StyledString;

/**
 * Something shown as a path "root > parent > child", e.g. connection > database > collection, with
 * details (such as a type) to the parent and child.
 */
public interface Describable {

	String describe();

	StyledString getStyledDescription();

	String getRootName();

	String getParentName();

	String getChildName();

	/**
	 * Only the parent and the child carry details; the root is shown by name alone.
	 */
	String getParentDetail();

	String getChildDetail();
}
