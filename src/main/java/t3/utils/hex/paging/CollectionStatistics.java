package t3.utils.hex.paging;

/**
 * What the batch size of a page is estimated from: the collection's document count, the average
 * document size in bytes, and the measured round trip in ms.
 */
public final class CollectionStatistics {

	/**
	 * The values are boxed, so each can be null; readers must check before unboxing.
	 */
	public final Long count;
	public final Integer avgObjSize;
	public final Integer latency;

	public CollectionStatistics(Long count, Integer avgObjSize, Integer latency) {
		this.count = count;
		this.avgObjSize = avgObjSize;
		this.latency = latency;
	}
}
