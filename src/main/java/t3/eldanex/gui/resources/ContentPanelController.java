/*
 * Creates a HelpTarget panel inside a container and switches the ConnectionsView between its AI
 * helper and its editor. init runs createPanel, which builds the panel only while the app window
 * is idle and the view is not disposed. showPanel and togglePanel act only while the window is
 * idle, and showPanel does nothing while no panel exists. isPanelShowing needs both a live panel
 * and the view's AI-helper selection.
 */
package t3.eldanex.gui.resources;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

import app.eldanex.gui.AppWindow;
import t3.utils.swt.SwtUtils;

public
class ContentPanelController
{
    private final ConnectionsView paneModel;
    private final Composite container;
    private final AppWindow appWindow;
    
    private HelpTarget panel;

    public ContentPanelController(ConnectionsView paneModel, AppWindow appWindow, Composite container)
    {
        this.paneModel = paneModel;
        this.appWindow = appWindow;
        this.container = container;
    }

    public void init()
    {
        createPanel();
    }

    public void createPanel()
    {
        // If the window is busy at this point, the panel stays null and showPanel stays a no-op
        // until createPanel is called again.
        if (appWindow.isIdle() && !paneModel.isDisposed())
        {
            panel = new HelpTarget(container, SWT.NONE, appWindow);
            paneModel.layout(true, true);
        }
    }

    public void showPanel()
    {
        if (appWindow.isIdle() && !SwtUtils.isNullOrDisposed(paneModel))
        {
            if (panel == null)
            {
                return;
            }
            paneModel.showAiHelper();
        }
    }

    public void hidePanel()
    {
        // Unlike showing, hiding has no idle or disposal check and always switches the view to its
        // editor.
        paneModel.showEditor();
    }

    public void togglePanel()
    {
        if (appWindow.isIdle() && !SwtUtils.isNullOrDisposed(paneModel))
        {
            if (isPanelShowing())
            {
                hidePanel();
            }
            else
            {
                showPanel();
            }
        }
    }

    public HelpTarget getPanel()
    {
        return panel;
    }

    public boolean isPanelShowing()
    {
        return !SwtUtils.isNullOrDisposed(panel) && paneModel.isAiHelperSelected();
    }
}
