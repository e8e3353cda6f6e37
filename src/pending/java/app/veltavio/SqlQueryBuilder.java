package app.veltavio;

import java.util.Collections;
import java.util.List;

import t3.veltavio.tosql.DatabaseDriver;

public interface SqlQueryBuilder {

	public SqlFragment build(List<DatabaseDriver> driver);

	public default SqlFragment buildFor(DatabaseDriver... driver) {
		return build(List.of(driver));
	}

	public default SqlFragment buildDefault() {
		return build(Collections.emptyList());
	}

	public String toSqlString();

}
