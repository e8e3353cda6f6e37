/*
 * Composite subclass whose only addition is holding the SearchablePanel passed in;
 * createRestartNotice builds its badge on it.
 */
package t3.utils.gui.panels;

import org.eclipse.swt.widgets.Composite;

public class RestartComposite extends Composite {

    @SuppressWarnings("unused")
    final SearchablePanel owner;

    public RestartComposite(SearchablePanel owner, Composite parent, int style) {
        super(parent, style);
        this.owner = owner;
    }
}
