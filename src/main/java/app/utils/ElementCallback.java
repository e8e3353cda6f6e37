/*
 * A three-argument callback; andThen returns one that runs this callback, then the given one, with
 * the same arguments.
 */
package app.utils;

import java.util.Objects;

@FunctionalInterface
public interface ElementCallback
{
	void accept(Object aObject, Object bObject, Object cObject);

	default ElementCallback andThen(ElementCallback after)
	{
		Objects.requireNonNull(after);
		return (a, b, c) ->
		{
			accept(a, b, c);
			after.accept(a, b, c);
		};
	}
}
