package t3.utils.document;

import com.google.common.collect.TreeTraverser;

/**
 * Traverses a document tree through Guava's TreeTraverser. children delegates to childrenOf, so
 * overriding childrenOf alone changes every traversal.
 */
class NodeTraverser extends TreeTraverser<DocumentNode> {

        final DocumentNode root;

        NodeTraverser(DocumentNode md) {
            this.root = md;
        }

        /**
         * Returns the children of the specified node. The traversals of this
         * class visit the returned children in the order the iterator returns them.
         *
         * @param md the node whose children should be returned
         * @return the children of the node
         */
        public Iterable<DocumentNode> childrenOf(DocumentNode md) {
            return md.getChildren();
        }

        @Override
        public Iterable<DocumentNode> children(DocumentNode md) {
            return childrenOf(md);
        }
    }
