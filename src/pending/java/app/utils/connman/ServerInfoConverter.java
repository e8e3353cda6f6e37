/*
 * XStream converter that writes a ServerInfo as child elements with the fixed names aTn to aTu
 * plus lastSeen, and reads them back. name, alias and lastSeen are written only when non-null. The
 * other six fields are always written, even when null. unmarshal starts from a new ServerInfo and
 * fills a field only when its element appears. Fields with no element keep whatever the ServerInfo
 * constructor gave them. Element names must stay the same in marshal and unmarshal, or stored data
 * stops loading.
 */
package app.utils.connman;

import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import java.time.Instant;
import java.util.Map;

/**
 * XStream converter for the ServerInfo class.
 */
public class ServerInfoConverter implements Converter {

    @Override
    public void marshal(Object source, HierarchicalStreamWriter writer, MarshallingContext context) {
        ServerInfo info = (ServerInfo) source;

        if (info.name != null) {
            writer.startNode("aTn");
            context.convertAnother(info.name);
            writer.endNode();
        }

        if (info.alias != null) {
            writer.startNode("aTo");
            context.convertAnother(info.alias);
            writer.endNode();
        }

        writer.startNode("aTp");
        context.convertAnother(info.active);
        writer.endNode();

        writer.startNode("aTq");
        context.convertAnother(info.options);
        writer.endNode();

        writer.startNode("aTr");
        context.convertAnother(info.parameters);
        writer.endNode();

        writer.startNode("aTs");
        context.convertAnother(info.headers);
        writer.endNode();

        writer.startNode("aTt");
        context.convertAnother(info.extra);
        writer.endNode();

        writer.startNode("aTu");
        context.convertAnother(info.metadata);
        writer.endNode();
        
        if (info.lastSeen != null) {
            writer.startNode("lastSeen");
            // lastSeen is stored as the ISO-8601 text of Instant.toString, the form that
            // Instant.parse accepts when reading.
            context.convertAnother(info.lastSeen.toString());
            writer.endNode();
        }
    }

    @Override
    public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
        ServerInfo info = new ServerInfo();

        // Children are read in whatever order they appear; each one is entered with moveDown and
        // left with moveUp, so the reader stays at the ServerInfo level between fields.
        while (reader.hasMoreChildren()) {
            reader.moveDown();

            // There is no default branch, so an element with any other name is skipped and its
            // content is never read.
            switch (reader.getNodeName()) {
                case "aTn":
                    info.name = (String) context.convertAnother(info, String.class);
                    break;
                    
                case "aTo":
                    info.alias = (String) context.convertAnother(info, String.class);
                    break;
                    
                case "aTp":
                    info.active = (Boolean) context.convertAnother(info, Boolean.class);
                    break;
                    
                case "aTq":
                    info.options = (Map) context.convertAnother(info, Map.class);
                    break;
                    
                case "aTr":
                    info.parameters = (Map) context.convertAnother(info, Map.class);
                    break;
                    
                case "aTs":
                    info.headers = (Map) context.convertAnother(info, Map.class);
                    break;
                    
                case "aTt":
                    info.extra = (Map) context.convertAnother(info, Map.class);
                    break;
                    
                case "aTu":
                    info.metadata = (Map) context.convertAnother(info, Map.class);
                    break;
                    
                case "lastSeen":
                    // A lastSeen text that is not a valid instant makes Instant.parse throw, and
                    // the whole ServerInfo fails to load.
                    info.lastSeen = Instant.parse((String) context.convertAnother(info, String.class));
                    break;
            }

            reader.moveUp();
        }

        return info;
    }

    @Override
    public boolean canConvert(Class type) {
        // Matches only the exact ServerInfo class; subclasses are left to other converters.
        return type.equals(ServerInfo.class);
    }

}
