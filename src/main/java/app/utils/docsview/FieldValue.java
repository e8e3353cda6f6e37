/*
 * Holds a field's type and value together, so they can be read from a document node and later
 * written back to that node or another as one unit.
 */
package app.utils.docsview;

import t3.utils.document.DocumentNode;
import t3.utils.document.FieldType;

/**
 * Defines a pair of field value and type.
 */
record FieldValue( FieldType type, Object value ) {

    static FieldValue fromDocument( DocumentNode node ) {
        return new FieldValue( node.getFieldType(), node.getValue() );
    }

    void applyTo( DocumentNode node ) {
        node.setType(type);
        node.setValue(value);
    }
    
    public FieldType getType() {
        return type;
    }
    
    public Object getValue() {
    	return value;
    }

}
