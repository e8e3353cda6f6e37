package app.utils;

import org.eclipse.swt.widgets.Widget;

/**
 * What a timed task runs on the UI thread, and the widget it belongs to: nothing runs once the
 * widget is disposed.
 */
class TaskContext {

	/**
	 * Kept so the runnable can be skipped once this widget is disposed.
	 */
	final Widget widget;
	final Runnable runnable;

	TaskContext(Widget widget, Runnable runnable) {
		this.widget = widget;
		this.runnable = runnable;
	}
}
