/*
 * Converts source values into the objects the BSON library stores. Bytes become Binary, decimals
 * become Decimal128, and JSON becomes plain values through JsonUtils. Strings, booleans, dates and
 * numbers pass through unchanged.
 */
package app.veltavio;

import com.google.gson.JsonElement;

import java.math.BigDecimal;
import java.util.Date;

import org.bson.types.Binary;
import org.bson.types.Decimal128;

import t3.utils.json.JsonUtils;

class BsonValueConverter extends ValueConverter {

	@Override
	public Object fromString(String s) {
		return s;
	}

	@Override
	public Object fromBoolean(Boolean value) {
		return value;
	}

	@Override
	public Object fromBytes(byte[] value) {
		// Null bytes become an empty Binary instead of null.
		return value != null ? new Binary(value) : new Binary(new byte[0]);
	}

	@Override
	public Object fromDate(Date date) {
		return date;
	}

	@Override
	public Object fromDouble(Double value) {
		return value;
	}

	@Override
	public Object fromInteger(Integer value) {
		return value;
	}

	@Override
	public Object fromJson(JsonElement element) {
		// Null JSON stays null and is not passed to JsonUtils.
		if (element == null) {
			return null;
		}
		return JsonUtils.toPlain(element);
	}

	@Override
	public Object fromLong(Long value) {
		return value;
	}

	@Override
	public Object fromDecimal(BigDecimal value) {
		return new Decimal128(value);
	}

}
