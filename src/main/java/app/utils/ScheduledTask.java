/*
 * A timer task that, on each run, hands the context's widget and runnable to SwtUtils.asyncExec.
 */
package app.utils;

import java.util.TimerTask;

import t3.utils.swt.SwtUtils;

class ScheduledTask extends TimerTask
{
	final TaskContext context;

	ScheduledTask(TaskContext context)
	{
		this.context = context;
	}

	@Override
	public void run()
	{
		SwtUtils.asyncExec(context.widget, context.runnable);
	}
}
