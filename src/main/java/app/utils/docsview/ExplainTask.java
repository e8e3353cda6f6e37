/*
 * Runs explain at the given verbosity on a find query and passes the result back through a
 * one-element array supplied by the caller.
 */
package app.utils.docsview;

import org.pmw.tinylog.Logger;

import t3.utils.query.find.FindQuery;
import t3.utils.tasks.base.AbstractCommand;
import t3.utils.explain.ExplainResult;
import t3.utils.explain.ExplainVerbosity;

class ExplainTask extends AbstractCommand {

  final ExplainVerbosity query;
  final FindQuery engine;
  /**
   * The caller reads result[0] after execute, so the array needs at least one slot.
   */
  final ExplainResult[] result;
  final DocsController controller;

  ExplainTask(DocsController controller, ExplainVerbosity query, FindQuery engine,
      ExplainResult[] result) {
    this.controller = controller;
    this.query = query;
    this.engine = engine;
    this.result = result;
  }

  @Override
  public void execute() {
    Logger.debug(String.format(">>> running explain(%s) for %s", query, engine));

    result[0] = engine.explain(query);
    // Logging dereferences the returned result, so explain must not return null here.
    Logger.debug("<<< returned explain\n" + result[0].document().toJson());
  }
}
