package app.utils;

/**
 * One entry of a file dialog's type list: a name shown to the user and the file name pattern it
 * matches (for example "*.json").
 */
public final class FileTypeFilter {

	public static final FileTypeFilter ALL_FILES = new FileTypeFilter("All Files", "*.*");

	private final String name;
	private final String pattern;

	/**
	 * Neither part is checked here.
	 */
	public FileTypeFilter(String name, String pattern) {
		this.name = name;
		this.pattern = pattern;
	}

	public String getName() {
		return name;
	}

	public String getPattern() {
		return pattern;
	}
}
