/*
 * Reads integer and long values as milliseconds since the epoch and turns them into Dates, passes
 * Dates through, and leaves strings to the base conversion.
 */
package app.veltavio;

import java.util.Date;

class DateValueConverter extends ValueConverter {

	@Override
	public Object fromDate(Date date) {
		return date;
	}

	@Override
	public Object fromInteger(Integer value) {
		return fromDate(new Date(value));
	}

	@Override
	public Object fromLong(Long value) {
		return fromDate(new Date(value));
	}

	@Override
	public Object fromString(String s) {
		return super.fromString(s);
	}

}
