package t3.mcp.tabs;

import java.util.List;
import java.util.Set;

/**
 * Filters targets down to the supported ones.
 */
public final class TabFilter
{
   private TabFilter() {}

   /**
    * Only these kinds pass, and all other kinds, OTHER included, are dropped. The set is
    * immutable.
    */
   private static final Set<TabKind> supportedKinds = Set.of( TabKind.COLLECTION_VIEWER, TabKind.VIEW,  TabKind.AGGREGATION,  TabKind.INTELLISHELL );

   /**
    * Filters the given targets to the supported ones.
    * A target is supported when its kind is in the allow-list, its connection is active
    * and its connection id is present and not blank.
    *
    * @param targets the input generated objects
    * @return the filtered generated target list
    */
   public static List<GeneratedTarget> filterSupported( List<GeneratedTarget> targets )
   {
      // A target needs a supported kind, an active connection and a non-blank connection id. The
      // returned list is unmodifiable.
      return targets.stream()
                    .filter( t -> supportedKinds.contains( t.kind() ) )
                    .filter( t -> t.connectionActive() && ( t.connectionId() != null && !t.connectionId().isBlank() ) )
                    .toList();
   }

   /**
    * Filtered generated target list of every currently registered tab and extra entry.
    *
    * @return filtered generated target list (empty if none)
    */
   public static List<GeneratedTarget> listSupportedTabs()
   {
      // Snapshots are rebuilt from live tab state on every call, and disposed tabs are pruned
      // along the way.
      return filterSupported( AiHelperService.getInstance().listSnapshots() );
   }
}
