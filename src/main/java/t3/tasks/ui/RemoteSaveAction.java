/*
 * Runs a remote save through the NameSelector interface: setSelection starts a save and
 * getSelection reports its status. Content from a supplier goes through the lens service's content
 * processor; only a success result is sent, and only after the save target confirms its summary,
 * when there is one. The send runs on the background executor, and its outcome is passed to the
 * callback executor, which reports a summary or an error through the save target. The sending flag
 * blocks new saves and drives getSelection and hasChanged until onSendComplete clears it.
 */
package t3.tasks.ui;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import org.eclipse.swt.widgets.Control;
import org.pmw.tinylog.Logger;

import app.lens.LensError;
import app.lens.LensResult;
import app.lens.LensService;
import app.lens.LensSuccess;
import app.lens.RemoteSender;
import app.lens.SaveMessages;
import t3.utils.concurrent.AppExecutors;
import t3.utils.swt.SwtUtils;

public final class RemoteSaveAction implements NameSelector
{
    /**
     * Returned by getSelection for as long as a send is in flight.
     */
    static final String SENDING_MESSAGE = "Sending to Acme Portal...";

    private final Control ownerControl;
    private final LensService lensService;
    private final Supplier contentSupplier;
    private final BooleanSupplier saveEnabled;
    private final RemoteSender remoteSender;
    private final RemoteSaveTarget saveTarget;
    private final Executor callbackExecutor;
    /**
     * Set in sendAsync once the send is submitted and cleared in onSendComplete.
     */
    private boolean sending;

    public RemoteSaveAction( Control ownerControl, TaskController taskController, LensService lensService)
    {
        // A save may start only when the controller validates the task for SaveOption.SAVE.
        this(ownerControl, taskController, lensService, () -> taskController.validate( SaveOption.SAVE));
    }

    public RemoteSaveAction( Control ownerControl, TaskController taskController, LensService lensService, BooleanSupplier saveEnabled)
    {
        // Completion callbacks are posted through SwtUtils.asyncExec against the owner control,
        // and sending uses the shared RemoteSender instance.
        this(ownerControl, taskController, lensService, new SaveContext( saveEnabled, RemoteSender.getInstance(),
            RemoteSaveTarget.forControl( ownerControl), runnable -> SwtUtils.asyncExec( ownerControl, runnable)));
    }

    RemoteSaveAction( Control ownerControl, TaskController taskController, LensService lensService, SaveContext saveContext)
    {
        // The controller's task name getter becomes the content supplier that feeds the content
        // processor.
        this(ownerControl, taskController::getTaskName, lensService, saveContext);
    }

    /**
     * A save from a tab without a task editor: the content is asked of the supplier (it may give
     * null) and saving may always start.
     */
    public static RemoteSaveAction forControl( Control ownerControl, Supplier contentSupplier, LensService lensService)
    {
        return new RemoteSaveAction(ownerControl, contentSupplier, lensService, new SaveContext( () -> true, RemoteSender.getInstance(),
            RemoteSaveTarget.forControl( ownerControl), runnable -> SwtUtils.asyncExec( ownerControl, runnable)));
    }

    /**
     * Takes sender, target, enablement check and callback executor from the SaveContext, so
     * callers can supply their own.
     */
    RemoteSaveAction( Control ownerControl, Supplier fileContentSupplier, LensService lensService, SaveContext saveContext)
    {
        this.ownerControl = ownerControl;
        this.contentSupplier = fileContentSupplier;
        this.lensService = lensService;
        saveEnabled = saveContext.saveEnabled();
        remoteSender = saveContext.remoteSender();
        saveTarget = saveContext.saveTarget();
        callbackExecutor = saveContext.callbackExecutor();
    }

    @SuppressWarnings({ "unchecked" })
    @Override
    public Optional<String> getSelection()
    {
        if (sending)
        {
            return Optional.of(SENDING_MESSAGE);
        }
        // When no send is pending, the status comes from the lens service's status supplier.
        return lensService.getStatusSupplier().get();
    }

    @Override
    public void setSelection( final String taskName)
    {
        // Ignores calls while a send is pending or after the control is disposed, so each action
        // has at most one send in flight.
        if (sending || SwtUtils.isDisposed( ownerControl))
        {
            return;
        }
        try
        {
            // When saving is not enabled, nothing happens and no message is shown.
            if (saveEnabled.getAsBoolean())
            {
                saveToRemote( taskName);
            }
        }
        catch (final RuntimeException e)
        {
            // Covers failures thrown synchronously while processing or submitting; a failure of
            // the send itself arrives later in whenComplete instead.
            Logger.error( e, "Failed to save the {} on a remote server", getSubjectName());
            showMessage( getErrorMessage());
        }
    }

    @Override
    public boolean hasChanged()
    {
        return sending;
    }



    private void saveToRemote( final String taskName)
    {
        // The supplier's value is cast to String and handed to the processor unchanged, even when
        // it is null.
        final LensResult result = lensService.getContentProcessor().apply( (String) contentSupplier.get());
        if (result instanceof LensError)
        {
            showMessage(((LensError) result).message());
            return;
        } else if (!(result instanceof LensSuccess))
        {
            return;
        }
        final LensSuccess success = (LensSuccess) result;
        if (!isSendAllowed( success))
        {
            return;
        }
        sendAsync( taskName, success.tasks());
    }

    private boolean isSendAllowed( final LensSuccess success)
    {
        // With no summary the send goes ahead without asking; with a summary, a false from
        // confirmSend cancels it.
        return lensService.getDescriptor().summarize( success).map( saveTarget::confirmSend).orElse( true);
    }

    private void sendAsync( final String taskName, final List items)
    {
        // sendAll runs off the calling thread, on AppExecutors.BACKGROUND.
        final CompletableFuture<List> future = CompletableFuture.supplyAsync( () -> remoteSender.sendAll( taskName, items), AppExecutors.BACKGROUND);
        sending = true;
        future.whenComplete((results, error) -> {
            if (error != null)
            {
                // Logged here; the message to the user is shown later in onSendComplete.
                Logger.error( error, "Failed to send the {} to a remote server", getSubjectName());
            }
            // the outcome is handled on the control's executor
            callbackExecutor.execute(() -> onSendComplete( taskName, items, results, error));
        });
    }

    private void onSendComplete( final String taskName, final List items, final List results, final Throwable error)
    {
        // Cleared before reporting, so getSelection stops returning the sending text and a new
        // save can start.
        sending = false;
        if (error != null)
        {
            showMessage( getErrorMessage());
            return;
        }
        final String message = SaveMessages.summarizeSend( taskName, items, results, lensService.getDescriptor());
        // If every item was sent, the summary goes to displayResult; a partial send shows the same
        // summary through showMessage instead.
        if (SaveMessages.allSent( items, results))
        {
            saveTarget.displayResult( message);
        } else
        {
            showMessage( message);
        }
    }

    @SuppressWarnings( "unchecked")
    private String getSubjectName()
    {
        // The descriptor's kind names the subject in log lines and in the not-sent message.
        return lensService.getDescriptor().getKind();
    }

    @SuppressWarnings( "unchecked")
    private String getErrorMessage()
    {
        return SaveMessages.notSentMessage( getSubjectName());
    }

    private void showMessage( final String message)
    {
        saveTarget.showMessage( message);
    }
}
