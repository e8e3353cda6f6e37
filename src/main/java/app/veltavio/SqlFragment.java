/*
 * Represents a piece of SQL that renders itself as a string.
 */
package app.veltavio;

public interface SqlFragment {

	public String toSqlString();
}
