package app.utils;

/**
 * Marks the classes whose objects are stored as XML (through {@link Serializer}), so their field
 * names are part of the stored format.
 */
public interface XmlPersistable {
}
