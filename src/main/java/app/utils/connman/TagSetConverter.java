/*
 * XStream converter that writes a TagSet as a flat sequence of its Tag items and reads it back.
 * marshal emits each tag through writeCompleteItem, so every tag becomes one child element named
 * by the mapper. unmarshal reads each child with readCompleteItem and builds a new TagSet from the
 * tags in document order.
 */
package app.utils.connman;

import com.mongodb.Tag;
import com.mongodb.TagSet;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.converters.collections.AbstractCollectionConverter;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;
import com.thoughtworks.xstream.mapper.Mapper;

import java.util.ArrayList;
import java.util.List;

/**
 * A converter for TagSets.
 */
public class TagSetConverter extends AbstractCollectionConverter {
    
    public TagSetConverter(Mapper mapper) {
        super(mapper);
    }

    @Override
    public boolean canConvert(Class type) {
        // Accepts TagSet and its subclasses; a null type is rejected before isAssignableFrom is
        // called.
        return type != null && TagSet.class.isAssignableFrom(type);
    }

    @Override
    public void marshal(Object source, HierarchicalStreamWriter writer, MarshallingContext context) {
        TagSet tagSet = (TagSet) source;

        tagSet.iterator().forEachRemaining(tag -> {
            writeCompleteItem(tag, context, writer);
        });
    }

    @Override
    public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
        List<Tag> tagList = new ArrayList<>();

        while (reader.hasMoreChildren()) {
            Tag tag = (Tag) readCompleteItem(reader, context, null);
            tagList.add(tag);
        }

        return new TagSet(tagList);
    }
}
