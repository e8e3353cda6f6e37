/*
 * Finishes a field copy on a SyncView. A disposed target is left alone. When the task has not
 * failed and copyOnSuccess is set, it applies the value and clears the attribute. In every other
 * case it shows an error with the failure and refreshes the target.
 */
package app.utils.docsview;

import t3.utils.document.DocumentNode;
import t3.utils.tasks.base.AbstractTask;

class CopyFieldTask extends AbstractTask
{
	final DocsController owner;
	final SyncView target;
	final boolean copyOnSuccess;
	final DocumentNode fieldValue;

	CopyFieldTask
	(DocsController owner,
	 SyncView target,
	 boolean copyOnSuccess,
	 DocumentNode fieldValue)
	{
		this.owner = owner;
		this.target = target;
		this.copyOnSuccess = copyOnSuccess;
		this.fieldValue = fieldValue;
	}

	@Override
	public void run()
	{
		if(target.isDisposed())
			return;

		target.prepare();

		if(!isFailed() && copyOnSuccess)
		{
			target.applyField(fieldValue);
			target.setAttribute(null);
		}

		else
		{
			target.showError("Failed to copy field", getFailure());
			target.refresh();
		}
	}
}
