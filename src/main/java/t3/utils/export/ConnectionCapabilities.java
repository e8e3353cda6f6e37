package t3.utils.export;

/**
 * Where a task writes the output files of its units: the output folder, the template of the file
 * names ({connection}, {database}, {collection} and {unit} stand for the unit's source and number)
 * and how the names are made.
 */
public class ConnectionCapabilities {

	/** The template of a unit's file name when the task names none. */
	public static final String DEFAULT_FILE_NAME_TEMPLATE = "{connection}-{database}-{unit}";

	/** How the elements of an output path are written. */
	public enum OutputOptions {
		/** As they are. */
		AS_IS,
		/** Characters that file names may not hold are replaced by "_". */
		SAFE_NAMES
	}

	private final String outputFolder;
	private final String fileNameTemplate;
	/**
	 * Read directly: the options have no getter.
	 */
	public final OutputOptions outputOptions;

	/**
	 * Values are kept as given; nothing is checked or filled in here.
	 */
	public ConnectionCapabilities(String outputFolder, String fileNameTemplate, OutputOptions outputOptions) {
		this.outputFolder = outputFolder;
		this.fileNameTemplate = fileNameTemplate;
		this.outputOptions = outputOptions;
	}

	public String getOutputFolder() {
		return outputFolder;
	}

	public String getFileNameTemplate() {
		return fileNameTemplate;
	}
}
