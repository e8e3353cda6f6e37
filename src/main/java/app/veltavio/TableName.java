/*
 * Immutable catalog, schema and name triple for a table. Only the name is required. Equality and
 * hashing compare all three parts exactly, so case and whitespace matter.
 */
package app.veltavio;

import com.google.common.base.Preconditions;

import java.io.Serializable;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public final class TableName implements Serializable {

	private final String catalog;
	private final String schema;
	private final String name;

	public TableName(String catalog, String schema, String name) {
		super();
		// The catalog and schema may be null, but a null name throws NullPointerException.
		Preconditions.checkNotNull(name);

		this.catalog = catalog;
		this.schema = schema;
		this.name = name;
	}

	public TableName normalize() {
		// Trims each part and turns a blank one into null. A name that is blank after trimming
		// therefore makes the new instance throw.
		return new TableName(StringUtils.trimToNull(catalog), StringUtils.trimToNull(schema),
				StringUtils.trimToNull(name));
	}

	public String getCatalog() {
		return catalog;
	}

	public String getSchema() {
		return schema;
	}

	public String getName() {
		return name;
	}

	public String getQualifiedName() {
		String path = MetadataUtils.joinPath(getCatalog(), getSchema());
		// Joins the parts like joinPath: ("c", null, "t") gives "c.t", and (null, null, "t") gives
		// "t".
		return path == null ? getName() : path + "." + getName();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null || getClass() != obj.getClass()) {
			return false;
		}
		TableName other = (TableName) obj;
		return new EqualsBuilder().append(catalog, other.catalog).append(schema, other.schema)
				.append(name, other.name).isEquals();
	}

	@Override
	public int hashCode() {
		return new HashCodeBuilder(17, 37).append(catalog).append(schema).append(name).toHashCode();
	}

}
