/*
 * Reads and writes a DocumentPathWrapper's ViewLevelPath as XML: an optional rootType node
 * followed by one Element node per path element, each with a name and an optional type. Reading
 * rebuilds the path step by step, so rootType must come before the Element nodes and each Element
 * extends the path built so far.
 */
package app.utils.docsview;

import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import java.util.List;

import app.utils.VersionConverter;
import t3.utils.document.FieldType;

public class SchemaStateConverter implements VersionConverter
{

    public static final Integer DEFAULT_VERSION = 1;
    
    protected SchemaStateConverter()
    {

    }

    public boolean readField(DocumentPathWrapper obj, String fieldName, HierarchicalStreamReader reader, UnmarshallingContext context)
    {            
        switch(fieldName) {
            case "rootType": {
                FieldType rootType = (FieldType)context.convertAnother(obj, FieldType.class);
                obj.path = ViewLevelPath.rootOf(rootType);
                return true;
            }
            case "Element": {
                reader.moveDown(); // the name node comes first
                // The name is taken as the node's raw text rather than through a converter.
                String name = reader.getValue();
                reader.moveUp();
                FieldType type = null;
                if(reader.hasMoreChildren()) { // it may have a type
                    reader.moveDown();
                    type = (FieldType)context.convertAnother(obj, FieldType.class);
                    reader.moveUp();
                }
                // For example rootType then Elements a and b give rootOf(rootType), then child a,
                // then child b of that.
                obj.path = ViewLevelPath.childWithType(obj.path, name, type);
                return true;
            }
        }
        
        return false;
    }

    public void writeFields(DocumentPathWrapper obj, HierarchicalStreamWriter writer, MarshallingContext context)
    {
        // A null root type writes no rootType node, so reading starts the Elements from whatever
        // path obj already holds.
        if(obj.path.rootType() != null)
        {
            writer.startNode("rootType");
            context.convertAnother(obj.path.rootType());
            writer.endNode();
        }
        for(PathElement el : (List<PathElement>) obj.path.getElements()) {
            writer.startNode("Element");
            
            writer.startNode("name");
            context.convertAnother(el.name);
            writer.endNode();
            
            // Elements without a type write only a name, matching the optional second child the
            // reader checks for.
            if(el.type != null) {
                writer.startNode("type");
                context.convertAnother(el.type);
                writer.endNode();
            }
            
            writer.endNode();
        }
        
    }

    @Override
	public void marshal(Object t, HierarchicalStreamWriter writer, MarshallingContext context) {
    	writeFields((DocumentPathWrapper)t, writer, context);
	}

	@Override
	public boolean unmarshalField(Object t, String fieldName, HierarchicalStreamReader reader, UnmarshallingContext context) {
		return readField((DocumentPathWrapper)t, fieldName, reader, context);
	}

}
