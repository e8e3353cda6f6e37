package t3.utils.export.task;

/**
 * What a check of an import source found: the number of documents in it.
 */
public class ImportStatistic {

	/**
	 * It stays 0 until a check sets it.
	 */
	public int documentCount;

}
