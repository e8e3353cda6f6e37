package t3.mcp.tabs;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Consumer;

import org.pmw.tinylog.Logger;

import t3.eldanex.gui.internal.UnlistedTab;
import t3.utils.swt.tabs.ConnectionInfo;
import t3.utils.swt.tabs.TabContent;
import app.utils.connman.MongoServerConnection;

/**
 * Registry of open tabs.
 *
 * <p>Each registered tab gets a UUID. The registry builds snapshots of tab state, keeps extra
 * (non-tab) snapshots and notifies listeners when a tab is deregistered or its snapshot changes.
 */
public final class AiHelperService
{
   /**
    * Eagerly created singleton. All callers share this registry state.
    */
   private static final AiHelperService instance = new AiHelperService();

   /** Registered tabs and their UUIDs, compared by identity */
   private final Map<TabContent, UUID> tabIds = Collections.synchronizedMap( new IdentityHashMap<>() );

   /** Virtual (non-tab) snapshots listed alongside real tabs */
   private final List<GeneratedTarget> extraTabs = Collections.synchronizedList( new ArrayList<>() );

   /** Callbacks fired when a tab is deregistered, invoked with its UUID */
   private final List<Consumer<UUID>> closeListeners = Collections.synchronizedList( new ArrayList<>() );

   /** Callbacks fired when a tab's snapshot actually changed, invoked with the new snapshot */
   private final List<Consumer<GeneratedTarget>> updateListeners = Collections.synchronizedList( new ArrayList<>() );

   /** Last snapshot recorded per tab UUID. Used by notifyIfChanged to detect actual state changes */
   private final Map<UUID, GeneratedTarget> snapshotsById = Collections.synchronizedMap( new HashMap<>() );

   private AiHelperService() {}

   public static AiHelperService getInstance()
   {
      return instance;
   }

   /**
    * Registers a tab and assigns it a fresh UUID
    *
    * @param tab the tab to register
    */
   public void register( final TabContent tab )
   {
      // Unlisted tabs get no UUID and no cached snapshot, so listSnapshots, findTabByUuid and
      // refresh never see them.
      if( tab instanceof UnlistedTab )
         return;

      // A fresh UUID is drawn on every call but kept only when the tab is new. Registering the
      // same tab twice keeps its first UUID.
      UUID uuid = UUID.randomUUID();

      // putIfAbsent on the synchronized map is atomic, so only one of two racing register calls
      // primes the cache.
      UUID existing = tabIds.putIfAbsent( tab, uuid );
      if( existing == null )
      {
         Logger.trace( "TabContextRegistry registered {}", tab.getClass().getSimpleName() );

         // prime the cache so subsequent state-change checks have a baseline
         GeneratedTarget snapshot = buildSnapshot( uuid, tab );
         // With this baseline in place, the first refresh of an unchanged tab fires no update.
         snapshotsById.put( snapshot.tabId(), snapshot );
      }
   }

   /**
    * Deregisters a tab and notifies registered close listeners
    *
    * @param tab the tab to deregister (may be null)
    */
   public void deregister( final TabContent tab )
   {
      // A tab that was never registered gets null back, and nothing further happens.
      UUID uuid = tabIds.remove( tab );

      if( uuid != null )
      {
         Logger.trace( "TabContextRegistry deregistered {}", tab.getClass().getSimpleName() );

         // The cached snapshot is dropped before close listeners run. A refresh or findTabByUuid
         // from inside a listener no longer finds the tab.
         snapshotsById.remove( uuid );

         // iterate over a copy taken under the list's lock
         List<Consumer<UUID>> listeners;
         // Copying lets a listener add or remove listeners during the callback. Close listeners
         // are not wrapped in try/catch, so one that throws skips the rest and the exception
         // reaches the caller.
         synchronized( closeListeners )
         {
            listeners = new ArrayList<>( closeListeners );
         }

         for(  Consumer<UUID> l : listeners )
            l.accept( uuid );
      }
   }

   /**
    * Adds a listener invoked with the tab's UUID when a tab is deregistered
    *
    * @param listener the callback
    */
   public void addCloseListener( final Consumer<UUID> listener )
   {
      if( listener != null )
         closeListeners.add( listener );
   }

   /**
    * Removes a previously registered close listener
    *
    * @param listener the callback to remove
    */
   public void removeCloseListener( Consumer<UUID> listener )
   {
      if( listener != null )
         closeListeners.remove( listener );
   }

   /**
    * Adds a listener fired when a tab's state actually changes, as detected by {@link #notifyIfChanged(GeneratedTarget)}
    *
    * @param listener the callback
    */
   public void addUpdateListener( Consumer<GeneratedTarget> listener )
   {
      if( listener != null )
         updateListeners.add( listener );
   }

   /**
    * Removes a previously registered update listener
    *
    * @param listener the callback to remove
    */
   public void removeUpdateListener( Consumer<GeneratedTarget> listener )
   {
      if( listener != null )
         updateListeners.remove( listener );
   }

   /**
    * Rebuilds the snapshot for {@code tab} and notifies update listeners only when the state actually changed
    *
    * @param tab the tab the caller wants to refresh
    */
   public void refresh( final TabContent tab )
   {
      // Disposed or unregistered tabs yield no snapshot, so refresh does nothing for them.
      GeneratedTarget snapshot = findSnapshot( tab );
      if( snapshot != null )
         notifyIfChanged( snapshot );
   }

   /**
    * Adds a virtual snapshot, replacing one with the same id, that is listed by listSnapshots and sent to update listeners.
    *
    * @param snapshot the snapshot to add
    */
   public void addExtraTab( GeneratedTarget snapshot )
   {
      if( snapshot == null )
         return;

      // Replacement matches on tabId through Objects.equals, so two snapshots with null ids also
      // replace each other.
      extraTabs.removeIf( v -> Objects.equals( v.tabId(), snapshot.tabId() ) );

      extraTabs.add( snapshot );

      // Extra snapshots go through the same cache. Re-adding an equal snapshot replaces the list
      // entry but fires no update.
      notifyIfChanged( snapshot );
   }

   /**
    * Clears all entries, extra tabs and listeners
    */
   public void clear()
   {
      // Listeners are cleared too, so anything subscribed must subscribe again after clear.
      tabIds.clear();
      extraTabs.clear();
      closeListeners.clear();
      updateListeners.clear();
      snapshotsById.clear();
   }

   /**
    * Builds a fresh target snapshot from live tab state
    */
   public GeneratedTarget getSnapshot( TabContent tab )
   {
      // Neither reads nor writes the snapshot cache and never notifies listeners.
      return findSnapshot( tab );
   }

   /**
    * Looks up a tab by its assigned UUID. Reverse-lookup counterpart of {@link #register(TabContent)}.
    * Disposed tabs met on the way are dropped from the registry.
    *
    * @param uuid the tab UUID
    * @return the matching tab, or {@code null} when not found
    */
   public TabContent findTabByUuid( UUID uuid )
   {
      if( uuid == null )
         return null;

      // A synchronizedMap must be locked by hand while iterating its entry set.
      synchronized( tabIds )
      {
         // Disposed tabs are pruned only up to the first match. Entries after the match are not
         // checked.
         for( var iterator = tabIds.entrySet().iterator(); iterator.hasNext(); )
         {
            var entry = iterator.next();

            TabContent tab = entry.getKey();
            // IdentityHashMap permits a null key, hence the null check.
            if( tab == null || tab.isDisposed() )
            {
               UUID deadUuid = entry.getValue();
               iterator.remove();
               snapshotsById.remove( deadUuid );
               continue;
            }

            if( uuid.equals( entry.getValue() ) )
               return tab;
         }
      }
      return null;
   }

   /**
    * Point-in-time snapshot list of every registered tab plus virtual entries.
    *
    * @return snapshot list; never null, may be empty
    */
   public List<GeneratedTarget> listSnapshots()
   {
      List<Map.Entry<TabContent, UUID>> entries;
      synchronized( tabIds )
      {
         // The entries are copied under the lock. buildSnapshot and isDisposed then run without
         // holding the map lock.
         entries = new ArrayList<>( tabIds.entrySet() );
      }

      List<GeneratedTarget> list = new ArrayList<>( entries.size() + extraTabs.size() );

      for( var entry : entries )
      {
         TabContent tab = entry.getKey();
         if( tab.isDisposed() )
         {
            // Runs outside the lock. The disposed tab and its cached snapshot are removed one
            // after the other, not atomically.
            tabIds.remove( tab );
            snapshotsById.remove( entry.getValue() );
            continue;
         }
         // Built fresh from live state. The result is neither cached nor compared, so listing
         // never triggers update listeners.
         list.add( buildSnapshot( entry.getValue(), tab ) );
      }

      // Extra entries always follow the real tabs, in the order they were added.
      list.addAll( extraTabs );

      return list;
   }

   /**
    * Rebuilds a snapshot for the given tab without consulting the cache, resolving the UUID from the registry.
    */
   private GeneratedTarget findSnapshot( TabContent tab )
   {
      if( tab == null || tab.isDisposed() )
         return null;

      UUID uuid = tabIds.get( tab );

      if( uuid == null )
         return null;

      return buildSnapshot( uuid, tab );
   }

   /**
    * Records {@code snapshot} as the latest for its tab and, only when it differs from the previous one, notifies all update listeners
    */
   public void notifyIfChanged( GeneratedTarget snapshot )
   {
      // Snapshots without a tabId cannot be keyed, so they are ignored and never notified.
      if( snapshot == null || snapshot.tabId() == null )
         return;

      // The cache is overwritten even when the value is equal. The comparison uses
      // GeneratedTarget.equals against the value that was replaced.
      GeneratedTarget old = snapshotsById.put( snapshot.tabId(), snapshot );

      if( Objects.equals( old, snapshot ) )
         return;

      List<Consumer<GeneratedTarget>> snapshotListeners;
      synchronized( updateListeners )
      {
         snapshotListeners = new ArrayList<>( updateListeners );
      }

      // Each listener runs in its own try/catch, so a failing listener is logged and the rest
      // still receive the snapshot.
      for( Consumer<GeneratedTarget> l : snapshotListeners )
      {
         try
         {
            l.accept( snapshot );
         }
         catch( Exception e )
         {
            Logger.error( e, "TabContextRegistry tab update listener failed: listener={}, tabId={}", l.getClass().getName(), snapshot.tabId() );
         }
      }
   }

   /**
    * Builds a fresh {@link GeneratedTarget} for the tab under the given UUID
    */
   private GeneratedTarget buildSnapshot( final UUID uuid, final TabContent tab )
   {
      String displayName = tab.getDisplayName();
      TabKind kind = TabKindResolver.kindOf( tab );

      String connectionId = null;
      String connectionName = null;
      boolean connectionActive = false;
      String database = null;
      String collection = null;

      // Only ConnectionInfo tabs carry connection data. Other tabs keep a null id and inactive
      // state, which TabFilter always rejects.
      if( tab instanceof ConnectionInfo info )
      {
         MongoServerConnection conn = info.getConnection();
         if( null!=conn )
         {
            UUID cUuid = conn.getUuid();
            connectionId = ( null!=cUuid ) ? cUuid.toString() : null;
            connectionName = ( null!=conn.getConfig() ) ? conn.getConfig().getName() : null;
            connectionActive = conn.isConnected();
         }
         else
         {
            // With no live connection, only the id is known. The name stays null and active stays
            // false.
            UUID cUuid = info.getConnectionUuid();
            connectionId = ( null!=cUuid ) ? cUuid.toString() : null;
         }

         database = info.getDatabase();
         collection = info.getCollection();
      }

      return new GeneratedTarget( uuid, displayName, kind, connectionActive, connectionId, connectionName, database, collection );
   }
}
