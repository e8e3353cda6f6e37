package app.utils.docsview;

import java.util.List;

/**
 * How a background job is listed while it runs: its title and detail lines.
 */
record JobSpec(String title, List<String> details) {

	/**
	 * The lines listed under the title while the job runs.
	 */
	List<String> getDetails() {
		return details;
	}
}
