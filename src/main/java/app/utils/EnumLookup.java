package app.utils;

import java.util.Optional;

/**
 * A utility class for looking up enum values by their position (<code>int</code>).
 */
public final class EnumLookup
{
	private EnumLookup()
	{
	}

	/**
	 * Finds the enum value at a specific position in the enum's constants.
	 *
	 * @param enumClass Enum class for which the value is to be determined.
	 * @param index     position of the enum value, starting from 0.
	 * @param <T>       the enum type.
	 * @return {@link Optional<T>}, which is either the found enum value or an {@link Optional#empty()}
	 */
	public static <T> Optional<T> getEnumAt(Class<T> enumClass, int index)
	{
		// enumClass must be an enum type. For other classes getEnumConstants returns null and the
		// length check throws.
		T[] enumConstants = enumClass.getEnumConstants();
		return index >= 0 && index < enumConstants.length ? Optional.of(enumConstants[index]) : Optional.empty();
	}
}
