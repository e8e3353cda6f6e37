package t3.mcp.tabs;

import java.util.LinkedHashMap;
import java.util.Map;

import app.eldanex.gui.CollectionTab;
import app.eldanex.gui.ViewTab;
import t3.eldanex.gui.querybuilder.ActivatableWidget;
import t3.eldanex.gui.intellishell.script.UnitsView;
import t3.eldanex.gui.query.AggregationEditor;
import t3.utils.swt.tabs.TabContent;

/**
 * Resolves the {@link TabKind} of a {@link TabContent} using an internal class-map registry instead of per-call instanceof chains
 */
public final class TabKindResolver
{
   private TabKindResolver() {}

   /** Insertion-ordered so that, between unrelated matching classes, the earlier entry wins */
   private static final Map<Class<?>, TabKind > kindByClass = new LinkedHashMap<>();

   /**
    * Written only during class initialisation and only read afterwards.
    */
   static
   {
      kindByClass.put( CollectionTab.class,       TabKind.COLLECTION_VIEWER );
      kindByClass.put( ViewTab.class,             TabKind.VIEW );
      kindByClass.put( AggregationEditor.class,   TabKind.AGGREGATION );
      kindByClass.put( ActivatableWidget.class,   TabKind.INTELLISHELL );
      kindByClass.put( UnitsView.class,           TabKind.INTELLISHELL );
   }

   /**
    * Resolves the TabKind for the given tab
    * @param tab the open tab to classify
    * @return the resolved kind, never null
    */
   public static TabKind kindOf( TabContent tab )
   {
      Class< ? > tabClass = tab.getClass();

      // exact hit first for the types we know about
      TabKind exact = kindByClass.get( tabClass );
      // An exact class hit skips the supertype scan.
      if( null!=exact )
         return exact;

      // fall back to the most specific registered supertype
      return kindOfByAssignment( tabClass );
   }

   /** Resolves the kind by checking registered classes in order and picking the most specific assignable one */
   private static TabKind kindOfByAssignment( Class<?> tabClass )
   {
      Class< ? > best = null;

      for( var entry : kindByClass.keySet() )
         best = pickMoreSpecific( tabClass, entry, best );

      // No assignable registered type gives OTHER, so the result is never null.
      return ( null==best ) ? TabKind.OTHER : kindByClass.get( best );
   }

   /** Helper: returns {@code candidate} when it is assignable from tabClass and more specific than {@code best}, otherwise {@code best} */
   private static Class<?> pickMoreSpecific( Class<?> tabClass, Class<?> candidate, Class<?> best )
   {
      if( !candidate.isAssignableFrom( tabClass ) )
         return best;

      // no best yet: take the first assignable candidate
      if( null==best )
         return candidate;

      // the candidate wins only when it is a subtype of the current best
      return best.isAssignableFrom( candidate ) ? candidate : best;
   }
}
