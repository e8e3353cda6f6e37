/*
 * Builds a cascade whose submenu starts with a disabled placeholder and is rebuilt every time it
 * is shown. On show, the submenu either becomes one disabled message or is filled by ServerMenus.
 * It shows a message when remote tools are off, when the selector reports a reason, or when the
 * selector throws. When ServerMenus fills it, picks are passed to the selector's setSelection.
 */
package t3.tasks.ui;

import java.util.Optional;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.pmw.tinylog.Logger;

import app.eldanex.gui.MenuHelper;
import t3.menu.ServerMenus;
import t3.utils.gui.ActionMenuItem;
import t3.utils.swt.SwtUtils;

/**
 * Builds "Save on Remote Server" cascade menus.
 */
public final class RemoteSaveMenu
{
  private static final String lensDisabledMessage =
      "Nimbus Relay tools are turned off in the Access Manager preferences.";
  private static final String checkingServersMessage = "Checking Nimbus Relay servers...";

  private RemoteSaveMenu()
  {
  }

  /** Adds the standard "Save on Remote Server" cascade. */
  static void addRemoteSaveMenuItem( Menu menu, NameSelector nameSelector )
  {
    addCascadeMenu( menu, "&Save on Remote Server", nameSelector );
  }

  /** Adds a lazily-populated cascade with the given text to the given menu. */
  public static void addCascadeMenu( Menu menu, String text, NameSelector nameSelector )
  {
    MenuHelper.addTrailingSeparator( menu );
    ActionMenuItem item = new ActionMenuItem( menu, SWT.CASCADE );
    item.setText( text );
    Menu submenu = new Menu( item );
    item.setMenu( submenu );

    MenuItem placeholderItem = new MenuItem( submenu, SWT.PUSH );
    placeholderItem.setText( checkingServersMessage );
    placeholderItem.setEnabled( false );
    // The listener fires on every show, not once, so each opening reflects the current
    // remote-tools setting and selector state.
    submenu.addListener( SWT.Show, event -> populateRemoteSaveMenu( submenu, nameSelector ) );
  }

  private static void populateRemoteSaveMenu( Menu menu, NameSelector nameSelector )
  {
    if( SwtUtils.isDisposed( menu ) )
      return;
    // A present message blocks the save; e.g. with tools off, lensDisabledMessage is used without
    // asking the selector at all, while an empty Optional from getSelection leads to the server
    // list.
    Optional<String> messageOpt = ServerMenus.isRemoteToolsEnabled()
        ? checkRemoteSaveAvailability( nameSelector )
        : Optional.of( lensDisabledMessage );
    if( messageOpt.isPresent() )
      showMenuMessage( menu, messageOpt.get() );
    else
      ServerMenus.populateServerMenu( menu, nameSelector::setSelection );
  }

  private static Optional<String> checkRemoteSaveAvailability( NameSelector nameSelector )
  {
    try
    {
      return nameSelector.getSelection();
    }
    catch( RuntimeException ex )
    {
      Logger.error( ex, "Failed to check whether the task can be saved on a remote server" );
      return Optional.of( "This task can't be saved on a remote server right now." );
    }
  }

  private static void showMenuMessage( Menu menu, String message )
  {
    // Existing items, including the placeholder, are disposed first, so the message is left as the
    // submenu's only item.
    for( MenuItem item : menu.getItems() )
      item.dispose();
    MenuItem messageItem = new MenuItem( menu, SWT.PUSH );
    messageItem.setText( message );
    messageItem.setEnabled( false );
  }
}
