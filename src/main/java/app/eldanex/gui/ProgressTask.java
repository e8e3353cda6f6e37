/*
 * Tracks a copy operation as a parent progress job whose count advances as each child job ends.
 * The constructor builds the parent job with a total of g steps. buildTask creates child jobs
 * whose done and error callbacks both advance the shared counter on the UI thread. The parent
 * finishes once the count reaches the total, and the target's tree node is refreshed after each
 * step. attachView links a request handle to a child job and to the parent, and dispose hands the
 * parent to the operation log and minimizes the task bar.
 */
package app.eldanex.gui;

import java.util.function.Consumer;
import java.util.function.Function;

import org.eclipse.jface.viewers.StyledString;

import app.utils.ThrowableUtils;
import t3.utils.connlist.DatabaseNode;
import app.utils.docsview.RequestHandle;
import t3.utils.jobs.CompositeJob;
import t3.utils.jobs.ProgressPlacement;
import t3.utils.swt.SwtUtils;

final class ProgressTask
{
  private final CompositeJob progressDialog;
  private final DatabaseNode progressToken;
  /**
   * Index 0 counts the child jobs that have ended, and index 1 holds the expected total.
   */
  private final int[] progressCounter;
  final CollectionAndViewCopier appWindowHolder;

  ProgressTask(
    final CollectionAndViewCopier a,
    final LazyValue v,
    final ProgressJob job,
    final CopyTaskContext t,
    final int g
  )
  {
    this.appWindowHolder = a;
    this.progressCounter = new int[2];
    // The parent job root is taken from the lazy value, which is loaded first if it has not been
    // loaded yet; an empty result leaves the new job without a parent.
    final var optJobRoot = v.isLoaded()?
      v.getValue():
      v.load();

    this.progressToken = t.getTargetNode();

    this.progressDialog = a.appWindow.getTaskProgress().newJob()
      .parent(optJobRoot.orElse(null))
      .title(job.title())
      .flags(job.flags())
      .endpoints(t.getSourceName(), t.getTargetName())
      .build();

    this.progressCounter[0] = 0;
    this.progressCounter[1] = g;
    this.progressDialog.setProgress(
      this.progressCounter[0],
      this.progressCounter[1]
    );
  }

  CompositeJob buildTask(
    final StyledString title,
    final String a,
    final ProgressPlacement... s
  )
  {
    final var pa = (Function<String, Void>)(final var t) -> {
      SwtUtils.runAsync(() -> {
        this.progressCounter[0]++;

        // With a total of 3, the third callback brings the count to 3 and finishes the parent
        // instead of updating its progress; with a total of 0, the first callback finishes it.
        if(this.progressCounter[0]>=this.progressCounter[1])
        {
          this.progressDialog.finish();
        }
        else
        {
          this.progressDialog.setProgress(
            this.progressCounter[0],
            this.progressCounter[1]
          );
        }

        this.appWindowHolder.appWindow.getTreeView()
          .refreshNodeNow(this.progressToken);
      });

      return null;
    };

    // Failures advance the count too: the error's detail text is passed through the same callback.
    final var ct = (Consumer<Throwable>)(final var e) -> pa.apply(ThrowableUtils.appendErrorDetail("", e));
    final var total = this.appWindowHolder.appWindow.getTaskProgress().newJob()
      .parent(this.progressDialog)
      .onDone(pa)
      .onError(ct)
      .label(title)
      .flags(s);

    if(a!=null)
    {
      return total.details(a)
        .build();
    }

    return total.build();
  }

  void attachView(final CompositeJob st, final RequestHandle w)
  {
    st.attach(w);
    this.progressDialog.attach(w);
  }

  void dispose()
  {
    this.appWindowHolder.appWindow.getOperationLog().addJob(this.progressDialog);
    this.appWindowHolder.appWindow.minimizeTaskBar();
  }
}
