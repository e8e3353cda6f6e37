/*
 * Pairs a left and a right DocumentAttribute, set once in the constructor and exposed only through
 * getters, with no null checks.
 */
package t3.eldanex.gui.model2;

import t3.utils.document.DocumentAttribute;

public class DocumentPair {
   private DocumentAttribute left;
   private DocumentAttribute right;

   public DocumentPair(DocumentAttribute left, DocumentAttribute right) {
      this.left = left;
      this.right = right;
   }

   public DocumentAttribute getLeft() {
      return left;
   }

   public DocumentAttribute getRight() {
      return right;
   }

}
