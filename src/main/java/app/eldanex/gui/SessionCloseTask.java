/*
 * Command that runs a batch session over a list of items. It shows the session and processes the
 * items, and it closes the session even if showing or processing throws, after which the exception
 * propagates to the caller.
 */
package app.eldanex.gui;

import java.util.List;

import t3.utils.tasks.base.AbstractCommand;
import t3.utils.tasks.data.session.BatchSession;

class SessionCloseTask extends AbstractCommand {
    final BatchSession session;
    final List items;
    final IndexCopier outer;


    SessionCloseTask(IndexCopier outer, BatchSession session, List items) {
        this.outer = outer;
        this.session = session;
        this.items = items;
    }

    @Override
    public void execute() throws Exception {
        try {
            session.show();
            session.process(items);
        }
        finally {
            session.close();
        }
    }
}
