package t3.eldanex.gui.query;

/** One page of a result, counted from 0. */
class StagePage {

	private final int index;

	StagePage(int index) {
		this.index = index;
	}

	int getIndex() {
		return index;
	}

	@Override
	public String toString() {
		return "Page " + (index + 1);
	}
}
