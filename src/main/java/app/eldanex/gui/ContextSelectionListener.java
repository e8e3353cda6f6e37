/*
 * On selection, opens the aggregation editor through the builder's view filter handler. It passes
 * the builder's collectionName as read at click time.
 */
package app.eldanex.gui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class ContextSelectionListener extends SelectionAdapter {
   final MainMenuBuilder context;

   ContextSelectionListener(MainMenuBuilder client) {
      this.context = client;
   }

   @Override
   public void widgetSelected(SelectionEvent event) {
      this.context.view.getFilterHandler().openAggregationEditor(this.context.collectionName);
   }
}
