/*
 * Builds a SqlFragment for a list of SqlFormat values. buildFor wraps its varargs in a list, where
 * List.of rejects null elements, and buildDefault passes an empty list.
 */
package app.veltavio;

import java.util.Collections;
import java.util.List;

import app.veltavio.SqlFormat;

public interface SqlQueryBuilder {

	public SqlFragment build(List<SqlFormat> driver);

	public default SqlFragment buildFor(SqlFormat... driver) {
		return build(List.of(driver));
	}

	public default SqlFragment buildDefault() {
		return build(Collections.emptyList());
	}

	public String toSqlString();

}
