package t3.utils.export;

import java.nio.file.Path;
import java.util.Locale;

/**
 * A file documents are imported from.
 */
public abstract class FileImportInput implements ImportSource {

    protected final Path path;

    protected FileImportInput(Path path) {
        this.path = path;
    }

    public Path getPath() {
        return path;
    }

    /** A CSV file (by its ".csv" name, default settings) or else a JSON file. */
    public static FileImportInput fromPath(Path path) {
        // The name is compared in lower case, so ".CSV" and ".TSV" match too; every other name,
        // including ".gz", is read as JSON.
        String name = path.getFileName().toString().toLowerCase(Locale.ROOT);
        if (name.endsWith(".csv") || name.endsWith(".tsv")) {
            // ".tsv" files also get the default CSV options.
            return new CsvImportSource(path, new t3.utils.export.formatoptions.CsvOptions());
        }
        return new FileImportSource(path.toString());
    }

    @Override
    public String getDisplayName() {
        return path.toString();
    }
}
