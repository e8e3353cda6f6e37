package t3.eldanex.gui.tours;

/** The name of a feature tour, as usage statistics report it. */
public record FeatureTourId(String name) {

	/**
	 * The record's default form would be "FeatureTourId[name=...]"; returning the bare name keeps
	 * the statistics showing only the tour's name.
	 */
	@Override
	public String toString() {
		return name;
	}
}
