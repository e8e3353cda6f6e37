package t3.eldanex.gui.intellishell.script;

import org.eclipse.swt.widgets.Composite;

public class SourceComposite extends Composite {
    /**
     * The units view is kept only for callers; this composite adds no behaviour of its own.
     */
    final UnitsView panel;

    /**
     * Constructor function which creates the composite with the given parent and style.
     *
     * @param panel     Units view this composite belongs to
     * @param parent    Composite widget that contains the SourceComposite object
     * @param style     SWT style bits of the composite
     */
    public SourceComposite(UnitsView panel, Composite parent, int style) {
        super(parent, style);
        this.panel = panel;
    }
}
