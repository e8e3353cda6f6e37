/*
 * Contract for applying one FieldMasking from a source DocumentNode onto a target.
 */
package eldanex.gui.datamasking.datamaskinggui.datamaskingtab;

import t3.utils.document.DocumentNode;

interface MappingApplier {
    void apply(DocumentNode source, DocumentNode target, FieldMasking method);
}
