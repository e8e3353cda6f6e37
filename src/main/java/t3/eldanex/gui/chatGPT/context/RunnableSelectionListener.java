/*
 * Selection adapter that runs its stored action on each widgetSelected event and ignores the event
 * details.
 */
package t3.eldanex.gui.chatGPT.context;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class RunnableSelectionListener extends SelectionAdapter {
final Runnable action;
final PromptComposite owner;

RunnableSelectionListener(PromptComposite owner, Runnable action) {
    this.owner = owner;
    this.action = action;
}

@Override
public void widgetSelected(SelectionEvent e) {
    action.run();
}
}
