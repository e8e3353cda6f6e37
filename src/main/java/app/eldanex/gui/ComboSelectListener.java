/*
 * Stores the value mapped from a combo's selected label in the owner's collation document under
 * one key, then notifies the owner's listeners.
 */
package app.eldanex.gui;

import java.util.Map;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class ComboSelectListener extends SelectionAdapter
{
  final CollationOptionsComposite owner;
  final Map valueMap;
  final String key;
  final ComboSettingRow parent;

  ComboSelectListener(
    final ComboSettingRow b,
    final CollationOptionsComposite a,
    final Map v,
    final String k
  )
  {
    super();
    this.parent = b;
    this.owner = a;
    this.valueMap = v;
    this.key = k;
  }

  @Override
  public void widgetSelected(final SelectionEvent e)
  {
    // Returns early once the combo is disposed, because SWT throws when a disposed widget's items
    // are read.
    if(this.parent.combo.isDisposed())
    {
      return;
    }

    final int b = this.parent.combo.getSelectionIndex();
    final Object t = this.valueMap.get(this.parent.combo.getItems()[b]);
    // A missing or empty mapped value deletes the key instead of storing a blank.
    if(t==null || "".equals(t))
    {
      this.parent.owner.collationDoc.remove(this.key);
    }
    else
    {
      this.parent.owner.collationDoc.put(this.key, t);
    }

    // A call with a null event updates the document without firing the change, modified or state
    // notifications.
    if(e!=null)
    {
      this.parent.owner.notifyChanged();
      this.parent.owner.markModified();
      this.parent.owner.notifyStateListeners();
    }
  }
}
