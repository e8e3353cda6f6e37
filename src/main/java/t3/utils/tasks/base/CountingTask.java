package t3.utils.tasks.base;

/**
 * A completing task that reports how many documents a multi-document operation updated.
 */
public abstract class CountingTask extends AbstractTask {

	/** Documents updated so far; follows every {@link #setCount(long)}. */
	protected long updatedCount;

	@Override
	public void setCount(long count) {
		super.setCount(count);
		// Kept equal to affectedCount, including when complete copies the count.
		this.updatedCount = count;
	}
}
