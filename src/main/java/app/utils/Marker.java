package app.utils;

/**
 * Empty tag interface that classes and enums of the application implement to mark them as its
 * own types. It declares nothing.
 */
public interface Marker {
}
