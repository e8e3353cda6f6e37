package app.utils.docsview;

import java.util.Optional;

import t3.utils.document.FieldType;

/**
 * One step of a field path: the field's name and, when known, its type.
 */
public final class PathElement {

	final String name;
	final FieldType type;

	public PathElement(String name, FieldType type) {
		this.name = name;
		this.type = type;
	}

	public String getName() {
		return name;
	}

	/**
	 * A null type means unknown and comes back as an empty Optional.
	 */
	public Optional<FieldType> getType() {
		return Optional.ofNullable(type);
	}

	public Optional<FieldType> getFieldType() {
		return getType();
	}

	@Override
	public String toString() {
		// Only the name, so a printed path shows just its field names.
		return name;
	}
}
