package t3.mcp.tabs;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;

import org.pmw.tinylog.Logger;

import t3.utils.swt.tabs.TabFolderManager;
import t3.utils.swt.tabs.TabFunction;
import t3.utils.swt.tabs.TabContent;
import t3.utils.swt.tabs.TabListenerFunction;

public final class TabRegistry
{
   /**
    * Eagerly created singleton shared by both SWT listeners.
    */
   private static final TabRegistry instance = new TabRegistry();

   /**
    * External listeners notified when the selected/focused tab changes
    */
   private final List<Consumer<GeneratedTarget>> listeners = Collections.synchronizedList( new ArrayList<>() );

   /**
    * The current tab source
    */
   private volatile TabFolderManager tabSource;

   /** Last snapshot fired — broadcast is short-circuited when no effective change happened */
   private volatile GeneratedTarget lastSnapshot;

   private TabRegistry() {}

   public static TabRegistry getInstance()
   {
      return instance;
   }

   /**
    * Installs the tab source and attaches selection and focus listeners to it.
    */
   public void setSource( TabFolderManager manager )
   {
      // Ignoring the same manager stops the listener factories from being added twice. Factories
      // added to an earlier manager are not removed when the source changes.
      if( manager == null || tabSource == manager )
         return;

      tabSource = manager;
      // Each factory call creates a new listener bound to this registry. The context argument is
      // not used.
      manager.addSelectionListenerFactory( ( TabFunction ) ctx -> new SelectionTabListener( this ) );
      manager.addFocusListenerFactory( ( TabListenerFunction ) ctx -> new FocusTabListener( this ) );
   }

   /**
    * Registers a listener fired whenever the active tab changes.
    *
    * @param listener the callback fired when the active tab changes
    */
   public void addListener( Consumer<GeneratedTarget> listener )
   {
      if( listener != null )
         listeners.add( listener );
   }

   /**
    * Removes a previously registered listener.
    *
    * @param listener the callback to remove
    */
   public void removeListener( Consumer<GeneratedTarget> listener )
   {
      if( listener != null )
         listeners.remove( listener );
   }

   /**
    * Resolves the currently selected tab.
    *
    * @return the current snapshot, or {@code null} when none exists
    */
   public GeneratedTarget getActiveSnapshot()
   {
      TabFolderManager mgr = tabSource;
      if( mgr == null )
         return null;

      TabContent tab = mgr.getActiveTab();
      if( tab == null )
         return null;

      // Returns null when the active tab is disposed or was never registered with AiHelperService.
      return AiHelperService.getInstance().getSnapshot( tab );
   }

   /**
    * Recomputes the active snapshot and notifies listeners when it differs from the last fired one. Called from SWT selection/focus listeners.
    */
   public void broadcastActiveChange()
   {
      try
      {
         GeneratedTarget snap = getActiveSnapshot();
         // null equals null, so a lasting "no active tab" state fires only once. A null before any
         // broadcast fires nothing.
         if( Objects.equals( snap, lastSnapshot ) )
            return;

         // Recorded before listeners run, so a listener that triggers another broadcast with the
         // same state returns early.
         lastSnapshot = snap;

         // iterate over a copy of the listener list taken under its lock
         List<Consumer<GeneratedTarget>> snapshots;
         synchronized( listeners )
         {
            snapshots = new ArrayList<>( listeners );
         }

         for( Consumer<GeneratedTarget> l : snapshots )
         {
            try
            {
               l.accept( snap );
            }
            catch( Exception e )
            {
               Logger.error( e, "ActiveTabTracker listener failed" );
            }
         }
      }
      catch( Exception e )
      {
         // Exceptions from building the snapshot are logged here instead of propagating into SWT
         // event dispatch.
         Logger.error( e, "ActiveTabTracker broadcast failed" );
      }
   }

   /**
    * Clears all listeners, the source reference and the last fired snapshot.
    */
   public void reset()
   {
      listeners.clear();
      // Listeners already attached to the old manager stay there. After reset, setSource with that
      // same manager adds its factories again.
      tabSource = null;
      lastSnapshot = null;
   }
}
