/*
 * Works out which database, replica member, query template and text an IntelliShell session should
 * open with for a tree item. Three matcher lists are tried in fixed order, tables and views first,
 * then users and roles, then databases and connections, and the first non-null result wins. If
 * none matches, a fallback chain of instanceof checks sets only the member and database name.
 * Every result has a null template and empty text unless a matcher supplied them.
 */
package app.eldanex.gui;

import java.util.List;

import org.pmw.tinylog.Logger;

import t3.eldanex.gui.templates.QueryTemplates;
import t3.utils.connman.model.ServerEntry;
import t3.utils.connlist.CollectionNode;
import t3.utils.connlist.ColorableItem;
import t3.utils.connlist.ConnectionTreeNode;
import t3.utils.connlist.DatabaseNode;
import t3.utils.connlist.ProcedureNode;
import t3.utils.connlist.IndexNode;
import t3.utils.connlist.InfoLabelItem;
import t3.utils.connlist.LazyLoader;
import t3.utils.connlist.NodeLabelItem;
import t3.utils.connlist.UserNode;
import t3.utils.connlist.ViewNode;
import t3.utils.connlist.folders.ContainerNode;

final class ObjectTargetResolver {

    private ObjectTargetResolver(){}

   /**
    * Prefers a database named "test". If there is none, it takes the first listed database, so
    * databases [admin, sales] give "admin". With no databases it returns null.
    */
   private static String pickDisplayName(ConnectionTreeNode root) {
      if (root.findDatabase("test") != null) {
         return "test";
      }

      List<DatabaseNode> children = root.getDatabases();
      if (children.isEmpty()) {
         return null;
      }

      DatabaseNode dbNode = children.get(0);
      return dbNode.getName();
   }

   /**
    * Matchers are tried in list order, and a null from match means no match, so earlier matchers
    * shadow later ones for the same item.
    */
   private static IntelliShellTarget findFirstMatch(ColorableItem sel, List<TargetMatcher> matchers) {
      for (TargetMatcher sq : matchers) {
         IntelliShellTarget res = sq.match(sel);
         if (res != null) {
            return res;
         }
      }
      return null;
   }

    /**
     * Collections and views both open with COLLECTION_FIND on their own name. An InfoLabelItem
     * gives only its database, with no template and empty text.
     */
    private static final List<TargetMatcher> tableMatchers = List.of(
          new TargetMatcher(CollectionNode.class,
                node -> new IntelliShellTarget(
                      null, node.getDatabaseName(),
                      QueryTemplates.COLLECTION_FIND,
                      node.getName() )
          ),
          new TargetMatcher(ViewNode.class,
                node -> new IntelliShellTarget(
                      null, node.getDatabaseName(),
                      QueryTemplates.COLLECTION_FIND,
                      node.getName()
                )
          ),
          new TargetMatcher(InfoLabelItem.class,
                     node -> new IntelliShellTarget( null, node.getDatabaseName(),
                           null, "" )
          )
    );

    /**
     * Procedure nodes open only their database. Users and label items get GET_USER and GET_ROLE
     * with the node name as text.
     */
    private static final List<TargetMatcher> userRoleMatchers = List.of (
          new TargetMatcher(ProcedureNode.class,
                    node -> new IntelliShellTarget(
                          null, node.getDatabaseName(),
                          null, ""
                    )
          ),
          new TargetMatcher(UserNode.class,
                     node -> new IntelliShellTarget( null, node.getDatabaseName(),
                           QueryTemplates.GET_USER,
                           node.getName() )
          ),
          new TargetMatcher(NodeLabelItem.class,
                     node -> new IntelliShellTarget( null, node.getDatabaseName(),
                           QueryTemplates.GET_ROLE,
                           node.getName() )
          )
    );

    /**
     * Checked last, so a database node uses its own name and a connection node gets
     * pickDisplayName's choice, which may be null.
     */
    private static final List<TargetMatcher> nameMatchers = List.of(
          new TargetMatcher(DatabaseNode.class,
                     node -> new IntelliShellTarget( null, node.getName(), null, "" )
          ),
          new TargetMatcher(ConnectionTreeNode.class,
                     node -> new IntelliShellTarget(
                           null, pickDisplayName(node),
                           null, "" )
          )
    );

   /**
    * Never returns null: anything no matcher accepts still gets a target with a null template and
    * empty text.
    */
   static IntelliShellTarget describeTarget( ColorableItem selected ) {
       IntelliShellTarget result = null;
      result = findFirstMatch(selected, tableMatchers);
      if (result != null) {
         return result;
      }
      result = findFirstMatch(selected, userRoleMatchers);
      if (result != null) {
         return result;
      }
      result = findFirstMatch(selected, nameMatchers);
      if (result != null) {
         return result;
      }
      ServerEntry mem = null;
      String dbName = null;
      // The cast assumes the node's grandparent is a connection node, and a different grandparent
      // would throw ClassCastException.
      if( selected instanceof LazyLoader) { // node info; select the db name and the member
         mem = ((LazyLoader) selected).getReplicaMember();
         Logger.debug( "Opening IntelliShell to replica member {0}", mem );
         dbName = pickDisplayName( (ConnectionTreeNode) selected.getParentNode().getParentNode() );
      } else if( selected instanceof  ContainerNode ){
         // Container nodes carry their own database name and no member.
         dbName = ((ContainerNode) selected).getDatabaseName();
      } else if( selected instanceof  IndexNode ){
         IndexNode n = (IndexNode) selected;
         // An index with no collection leaves dbName null. Otherwise the collection's name is used
         // as the database name.
         if( n.getCollection() != null ) {
            dbName = n.getCollection().getName();
         }
      }
      // Items of any other type end up with a null member and a null database.
      return new IntelliShellTarget( mem, dbName, null, "" );
   }
}
