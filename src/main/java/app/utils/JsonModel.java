package app.utils;

/**
 * Implemented by the types that are read from JSON text with Jackson; it declares nothing.
 */
public interface JsonModel {
}
