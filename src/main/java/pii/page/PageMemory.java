package pii.page;

/**
 * What a {@link PiiPageMasker} consults before and after scanning a page.
 */
interface PageMemory {

	/**
	 * @return whether the whole page must be hidden without a scan.
	 */
	boolean hidesEverything();

	/**
	 * Consults the memory with the scan outcome.
	 *
	 * @param page the scan outcome.
	 *
	 * @return whether the page must be hidden whole.
	 */
	boolean remembers(ScanPage page);

	/**
	 * The default memory.
	 */
	PageMemory DEFAULT = new NoPageMemory();
}
