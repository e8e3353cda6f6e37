/*
 * Reads and writes the XML fields of a DocsTreeViewState: the selected node under currentKeyOrder
 * and one documentExpanded element per entry of expandedState, each holding a nodeId and a paths
 * list of expandedPath strings. readField's boolean tells the caller whether the field was
 * consumed here, and marshal and unmarshalField are the VersionConverter entry points that cast
 * and delegate.
 */
package app.utils.docsview;

import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import java.util.LinkedHashSet;

import app.utils.VersionConverter;

public class DocumentViewStateConverter implements VersionConverter
{

    public static final Integer DEFAULT_VERSION = 1;
    
    protected DocumentViewStateConverter()
    {

    }

    public boolean readField(DocsTreeViewState obj, String fieldName, HierarchicalStreamReader reader, UnmarshallingContext context)
    {
        if (fieldName.equals("currentKeyOrder"))
        {
            obj.selectedNode = (SortOrder)context.convertAnother(obj, SortOrder.class);
        }
    
        if (fieldName.equals("documentExpanded"))
        {
            // Children are matched by name in any order; other names are stepped over, and each
            // moveDown is paired with a moveUp so the reader ends back at the documentExpanded
            // element.
            Integer nodeId = null;
            // LinkedHashSet keeps the paths in document order and drops duplicates.
            LinkedHashSet<String> paths = new LinkedHashSet<>();
            while(reader.hasMoreChildren()) {
                reader.moveDown();
                switch(reader.getNodeName()) {
                    case "nodeId": {
                        nodeId = (Integer)context.convertAnother(obj, Integer.class);
                        break;
                    }
                    case "paths": {
                        while(reader.hasMoreChildren()) {
                            reader.moveDown();
                            switch(reader.getNodeName()) {
                                case "expandedPath": {
                                    String path = (String)context.convertAnother(obj, String.class);
                                    paths.add(path);
                                    break;
                                }
                            }
                            reader.moveUp();
                        }
                        break;
                    }
                }
                reader.moveUp();
            }
            // An element with no nodeId child is read through but not stored.
            if(nodeId != null) {
                obj.expandedState.put(nodeId, paths);
            }
            return true;
        }
        
        return false;
    }

    public void writeFields(DocsTreeViewState obj, HierarchicalStreamWriter writer, MarshallingContext context)
    {
        if(obj.selectedNode != null)
        {
            writer.startNode("currentKeyOrder");
            context.convertAnother(obj.selectedNode);
            writer.endNode();
        }
        
        if(obj.expandedState != null) {
            // Each map entry becomes one documentExpanded element; for example nodeId 7 with paths
            // a and a.b writes nodeId 7, then paths holding two expandedPath children.
            for(Object nodeId : obj.expandedState.keySet()) {
                writer.startNode("documentExpanded");
                
                writer.startNode("nodeId");
                context.convertAnother(String.valueOf(nodeId));
                writer.endNode();
                
                writer.startNode("paths");
                // The cast requires every value in expandedState to be a LinkedHashSet of strings.
                LinkedHashSet<String> paths = (LinkedHashSet<String>) obj.expandedState.get(nodeId);
                for(String path : paths) {
                    writer.startNode("expandedPath");
                    context.convertAnother(path);
                    writer.endNode();
                }
                writer.endNode();

                writer.endNode();
            }
        }
    }

    @Override
	public void marshal(Object t, HierarchicalStreamWriter writer, MarshallingContext context) {
    	writeFields((DocsTreeViewState)t, writer, context);
	}

	@Override
	public boolean unmarshalField(Object t, String fieldName, HierarchicalStreamReader reader, UnmarshallingContext context) {
		return readField((DocsTreeViewState)t, fieldName, reader, context);
	}

}
