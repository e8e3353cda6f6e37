package t3.mcp.tabs;

/**
 * Shared kind enum carried by every target. Maps to the functional category of the concrete tab.
 */
public enum TabKind
{
   COLLECTION_VIEWER,
   VIEW,
   AGGREGATION,
   INTELLISHELL,
   SQL_EDITOR,
   SEARCH,
   SCHEMA_ANALYSIS,
   IMPORT,
   EXPORT,
   DATA_MASKING,
   SQL_IMPORT,
   SQL_EXPORT,
   QUERY_PROFILER,
   TASK_MONITOR,
   SERVER_STATS,
   USER_ROLE_MANAGER,
   /**
    * TabKindResolver returns this when no registered class matches. TabFilter always rejects it.
    */
   OTHER
}
