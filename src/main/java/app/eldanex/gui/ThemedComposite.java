/*
 * SWT composite that takes the theme's "alternate-background" colour when a custom theme is active
 * at construction; otherwise it keeps the default background.
 */
package app.eldanex.gui;

import org.eclipse.swt.widgets.Composite;

import t3.utils.gui.theming.Theme;
import t3.utils.gui.theming.ThemeSettings;

public class ThemedComposite extends Composite {
   public ThemedComposite(Composite parent, int style) {
      super(parent, style);
      if(ThemeSettings.INSTANCE.isCustomTheme()) {
         this.setBackground(Theme.getColor("alternate-background"));
      }

   }
}
