package t3.utils.export.model;

import java.util.UUID;

import eldanex.gui.datamasking.datamaskinggui.datamaskingtab.DataMaskingUnit;
import t3.utils.export.ExportIdPolicy;

/**
 * The collection an import writes into: its connection, database and collection (a blank
 * collection takes the file's name), what happens to documents whose _id is already there, and the
 * masking applied on the way (null for none).
 */
public final class ExportTarget {

	/**
	 * The id of a saved connection; the connection itself is looked up when the import runs.
	 */
	private final UUID connectionId;
	private final String database;
	private final String collection;
	/**
	 * What happens when a document's _id already exists in the collection.
	 */
	private final ExportIdPolicy idPolicy;
	/**
	 * Null means documents are written unmasked.
	 */
	private final DataMaskingUnit dataMaskingUnit;

	public ExportTarget(UUID connectionId, String database, String collection, ExportIdPolicy idPolicy,
			DataMaskingUnit dataMaskingUnit) {
		this.connectionId = connectionId;
		this.database = database;
		this.collection = collection;
		this.idPolicy = idPolicy;
		this.dataMaskingUnit = dataMaskingUnit;
	}

	public UUID getConnectionId() {
		return connectionId;
	}

	public String getDatabase() {
		return database;
	}

	public String getCollection() {
		return collection;
	}

	public ExportIdPolicy getIdPolicy() {
		return idPolicy;
	}

	public DataMaskingUnit getDataMaskingUnit() {
		return dataMaskingUnit;
	}
}
