package app.utils.docsview;

/**
 * The stored form of a {@link ViewLevelPath}: the path is immutable and interned, so the
 * converter reads into this holder and takes the path out of it.
 */
class DocumentPathWrapper {

	ViewLevelPath path;

	DocumentPathWrapper() {
		// A wrapper read without a path element holds the root path.
		this.path = ViewLevelPath.ROOT;
	}

	DocumentPathWrapper(ViewLevelPath path) {
		this.path = path;
	}
}
