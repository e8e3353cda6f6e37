/*
 * Base tab content that hosts the quick-start page in an embedded Browser. The constructor builds
 * the browser, fills the tab with it, enables JavaScript, blocks its context menu and attaches
 * location, load-progress and dispose listeners. executeScript runs scripts later on the UI thread
 * once a page has loaded, and each run also refreshes the AI settings for the current user.
 * Subclasses supply the page content and can use readJquerySource to inject the bundled jQuery.
 */
package app.eldanex.gui;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTError;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.pmw.tinylog.Logger;

import app.utils.BrowserFactory;
import app.utils.PermissionChecker;
import app.utils.PlatformUtils;
import t3.utils.settings.AiSettingsChecker;
import t3.utils.gui.TabCallbacks;
import t3.utils.gui.connection.BrowserLoadListener;
import t3.utils.gui.theming.Theme;
import t3.utils.gui.theming.ThemeSettings;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.GridLayoutBuilder;
import t3.utils.swt.SwtUtils;
import t3.utils.swt.tabs.TabContent;

public abstract class QuickStartPanel extends TabContent implements TabCallbacks {

   public final Browser browser;

   /**
    * The page holds no editable state, so the tab never asks to save.
    */
   @Override
   public boolean isDirty(){
      return false;
   }

   /**
    * @throws SWTError thrown by the browser widget
    */
   protected QuickStartPanel( Composite parent ) throws SWTError {
      super( parent, 0 );
      setLayout( GridLayoutBuilder.create().build() );
      // The "quickstart-background" theme color is used, with system white as the fallback.
      setBackground( Theme.getColor( "quickstart-background",
            getDisplay().getSystemColor( SWT.COLOR_WHITE ) ) );
      browser = BrowserFactory.create( this );
      // Resize handling that hides and shows the panel is installed on Windows only.
      if( PlatformUtils.isWindows() ) {
         addControlListener( new HideOnResizeAdapter( this ) );
         browser.addControlListener( new VisibilityOnResizeListener( this ) );
      }
      browser.setLayoutData( GridDataBuilder.create()
                                            .fill( true, true )
                                            .build() );
      browser.setJavascriptEnabled( true );
      // Closing the browser on dispose releases the page along with the tab.
      addDisposeListener( ( e ) -> browser.close() );
      // Setting doit to false blocks the browser's own context menu.
      browser.addMenuDetectListener( ( e ) -> e.doit = false );

      browser.addLocationListener( new WhatsNewLocationListener( this ) );
      browser.addProgressListener( new BrowserLoadListener( this ) );
   }

   /**
    * Reads the bundled jQuery script as UTF-8, and the stream is closed even when reading fails.
    */
   protected String readJquerySource()throws IOException {
      try( InputStream in = QuickStartPanel.class.getResourceAsStream( "/t3/eldanex/quickstart/scripts/jquery.js" ) ) {
         return IOUtils.toString( in, StandardCharsets.UTF_8 );
      }
   }

   public void executeScript( String script ) {
      // Both the panel and its display are checked, since asyncExec cannot be used on a disposed
      // display.
      if( isDisposed() ) {
         return;
      }
      final Display display = getDisplay();
      if( display.isDisposed() ){
         return;
      }
      display.asyncExec( () -> {
         try {
            // The task runs later, so the browser may have been disposed in between and is checked
            // again.
            if( SwtUtils.isDisposed( browser ) ) {
               return;
            }
            // Scripts are skipped while the browser has no content, so a call made before the page
            // loads is dropped, not queued.
            if( StringUtils.isNotEmpty( browser.getText() ) ) {
               browser.evaluate( script );
               // With a custom theme the browser is made visible only after a script runs.
               if( ThemeSettings.INSTANCE.isCustomTheme() ) {
                  browser.setVisible(true);
               }
               // Every script that runs also sets the current user on the AI settings checker and
               // refreshes it.
               AiSettingsChecker.getInstance().setUser(PermissionChecker.getCurrentUser());
               AiSettingsChecker.getInstance().refresh();
            }
         } catch( Exception e ) {
            // Failures inside the async task are logged only and never reach the caller.
            logBrowserError( e );
         }
      } );
   }

   protected void logBrowserError( Throwable e ) {
      Logger.error( e, "interaction with the browser component has failed." );
   }

   /**
    * Always returns true and passes focus to the browser while it is alive.
    */
   @Override
   public boolean setFocus() {
      super.setFocus();
      if( !SwtUtils.isDisposed( browser ) ) browser.setFocus();
      return true;
   }

   @Override
   public CTabFolder getInnerTabFolder() {
      // No nested tab folder, so callers get null.
      return null;
   }
}
