package t3.utils.query.spec;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The arguments of one method call of a query, in call order (a find's filter and projection).
 */
public final class QueryArguments {

	private final List<Object> arguments;

	public QueryArguments(Object... arguments) {
		// Null arguments are kept. For example, a find without a projection gives size 2 with null
		// at index 1.
		this.arguments = new ArrayList<>(Arrays.asList(arguments));
	}

	public int size() {
		return arguments.size();
	}

	public Object get(int index) {
		return arguments.get(index);
	}
}
