package app.utils.connman;

/**
 * The connection pool size of a connection; 0 leaves the driver's default.
 */
public class Strings2 {

	private int poolSize;

	public int getPoolSize() {
		return poolSize;
	}

	public void setPoolSize(int poolSize) {
		this.poolSize = poolSize;
	}

	public int getMaxPoolSize() {
		return poolSize;
	}

	public void setMaxPoolSize(Integer maxPoolSize) {
		this.poolSize = maxPoolSize == null ? 0 : maxPoolSize;
	}
}
