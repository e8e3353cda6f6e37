/*
 * On a selection event, calls onAction on the controller of the ScriptEditor passed in at
 * construction.
 */
package t3.eldanex.gui.querybuilder;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class ScriptEditorSelectionListener extends SelectionAdapter {
    final ScriptEditor editor;


    ScriptEditorSelectionListener( ScriptEditor instance) {
        editor = instance;
    }


    @Override
    public void widgetSelected(SelectionEvent pEvent) {
        editor.getController().onAction();
    }

}
