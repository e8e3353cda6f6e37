/*
 * On mouse down, returns the config dialog to its default page. It recolours the theme selector,
 * clears the selector's selection and shows owner.page through the page switcher. It then stacks
 * that page's root composite on top and re-lays out the container.
 */
package t3.utils.gui.panels;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.widgets.Display;

import app.utils.PlatformUtils;
import t3.utils.gui.ColorUtils;
import t3.utils.gui.theming.ThemeSettings;

class ResetThemeListener extends MouseAdapter {

    final ConfigDialog owner;
    
    ResetThemeListener(ConfigDialog owner) {
        this.owner = owner;
    }
    
    @Override
    public void mouseDown(MouseEvent e) {
        // Dark theme on Windows takes the system list-selection colours; every other case takes
        // the defaults from ColorUtils.
        if (PlatformUtils.isWindows() && ThemeSettings.INSTANCE.isDarkTheme()) {
            owner.themeSelector.setColors(Display.getCurrent().getSystemColor(SWT.COLOR_LIST_SELECTION), 
                    Display.getCurrent().getSystemColor(SWT.COLOR_LIST_SELECTION_TEXT));
        } else {
            owner.themeSelector.setColors(ColorUtils.defaultBackground(), ColorUtils.defaultForeground());
        }
        owner.selector.setSelection(null);
        owner.pageSwitcher.show(owner.page);
        // A StackLayout's topControl change only shows after the next layout, hence the layout
        // call that follows.
        owner.stack.topControl = owner.page.getPanel().getRootComposite();
        owner.container.layout();
    }
}
