/*
 * Gives the text for rows of the transform panel's tree, choosing the wording by the element's
 * class.
 */
package t3.eldanex.gui.model2;

import t3.eldanex.gui.model2.schema.FieldChange;
import t3.eldanex.gui.model2.schema.TargetSchema;
import app.utils.docsview.BaseLabelProvider;
import t3.utils.document.FieldType;

class ChangeLabelProvider extends BaseLabelProvider {

	final TransformPanel owner;
	
	ChangeLabelProvider(TransformPanel owner) {
		super();
		this.owner = owner;
	}
	@Override
	public String getText(Object element) {
		
		if(element instanceof TargetSchema)
			return "";
		if(element instanceof FieldChange) {
			
			FieldChange change = (FieldChange) element;
			// A target type of UNKNOWN means the field keeps its type. Any other type yields
			// "Change to " followed by that type's description.
			return change.getTargetType().equals(FieldType.UNKNOWN) ? "No change" : "Change to " + change.getTargetType().getDescription();
		}
		
		// Any element that is neither a schema nor a field change lands here, null included.
		return "Integer (auto-generated)";
	}

}
