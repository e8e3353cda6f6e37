/*
 * A raw Function that TabItem applies to itself to obtain an event type and listener as a Pair.
 */
package t3.utils.swt.tabs;

import java.util.function.Function;

public interface TabListenerFunction extends Function {
	 
}
