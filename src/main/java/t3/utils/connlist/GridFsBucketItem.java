package t3.utils.connlist;

import t3.utils.connlist.folders.BucketsNode;

/**
 * A GridFS bucket of a database in the tree (its name without ".files" and ".chunks").
 */
public class GridFsBucketItem extends RevealTarget {

	public GridFsBucketItem(String name, BucketsNode parent) {
		super(name, parent);
	}

	public String getBucketName() {
		// The bucket name is the name shown in the tree, e.g. "fs" for fs.files and fs.chunks.
		return getName();
	}
}
