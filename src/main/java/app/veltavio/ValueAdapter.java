/*
 * Exposes one ValueRecord as a ValueSource. Each accessor reads the matching typed value from the
 * record and hands it to the converter. The result type depends on the converter, for example
 * Decimal128 from a decimal converter. Only asDate also uses the owner, passing its field to the
 * record.
 */
package app.veltavio;

import t3.veltavio.column.ValueRecord;
import t3.veltavio.column.ValueSource;

class ValueAdapter implements ValueSource {

	/**
	 * Chosen per target type, so the same record can yield different objects for each accessor.
	 */
	final ValueConverter converter;
	final ValueRecord source;
	final ValueOwner owner;

	ValueAdapter(ValueOwner owner, ValueConverter converter, ValueRecord source) {
		super();
		this.owner = owner;
		this.converter = converter;
		this.source = source;
	}

	@Override
	public Object asString() {
		return converter.fromString(source.getString());
	}

	@Override
	public Object asInteger() {
		return converter.fromInteger(source.getInteger());
	}

	@Override
	public Object asBytes() {
		return converter.fromBytes(source.getBytes());
	}

	@Override
	public Object asDate() {
		return converter.fromDate(source.getDate(owner.field));
	}

	@Override
	public Object asDouble() {
		return converter.fromDouble(source.getDouble());
	}

	@Override
	public Object asBoolean() {
		return converter.fromBoolean(source.getBoolean());
	}

	@Override
	public Object asLong() {
		return converter.fromLong(source.getLong());
	}

	@Override
	public Object asJson() {
		return converter.fromJson(source.getJson());
	}

	@Override
	public Object asDecimal() {
		return converter.fromDecimal(source.getDecimal());
	}

}
