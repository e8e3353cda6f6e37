/*
 * Converts ViewLevelPath values through DocumentPathWrapper: wrap places a path in a new wrapper,
 * and unwrap takes the path back out. It registers SchemaStateConverter under that converter's
 * default version.
 */
package app.utils.docsview;

import app.utils.VersionConverter;
import app.utils.ConverterBase;

import java.util.Map;
import java.util.function.Supplier;

/**
 * Custom converter for the document view
 * path object.
 *
 */
class PathConverter extends ConverterBase {

    protected PathConverter() {
        super( DocumentPathWrapper.class );
    }

    @Override
    protected void registerConverters(Map converters) {
        converters.put( SchemaStateConverter.DEFAULT_VERSION, (Supplier<VersionConverter>) SchemaStateConverter::new );
    }

    protected DocumentPathWrapper createWrapper( Object o ) {
        // The cast throws ClassCastException for any object that is not a ViewLevelPath.
        return new DocumentPathWrapper( (ViewLevelPath) o);
    }

    protected ViewLevelPath getPath( DocumentPathWrapper wrapper ) {
        return wrapper.path;
    }

    @Override
    public boolean canConvert( Class clazz ) {
        return ViewLevelPath.class.equals( clazz );
    }

    @Override
    protected Object unwrap(Object o) {
        DocumentPathWrapper wrapper = (DocumentPathWrapper) o;
        return getPath(wrapper);
    }

    @Override
    protected Object wrap(Object o) {
        return createWrapper(o);
    }
}
