/*
 * Base for commands on the controller; its writability check logs at debug level and throws
 * ReadOnlyViewException while the view is read-only.
 */
package app.utils.docsview;

import org.pmw.tinylog.Logger;

abstract class ReadOnlyTask extends t3.utils.tasks.base.AbstractCommand {
	final DocsController view;

	ReadOnlyTask(DocsController view) {this.view = view;}

	@Override protected void checkWritable() throws ReadOnlyViewException {
		if (view.isReadOnly()) {
			Logger.debug("Operation blocked due to read-only status");
			throw new ReadOnlyViewException("View has been set to read-only");
		}
	}
}
