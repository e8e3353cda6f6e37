/*
 * Gives an export a UTF-8 writer on a file path. Open creates any missing parent folders, then
 * creates or truncates the file. Close releases the writer, and getWriter returns null before
 * open.
 */
package t3.utils.transfer.task.sink.source;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Export text written to a file (UTF-8); missing folders are created.
 */
public final class FileDataSource implements TextOutput {

    private final Path file;
    private Writer writer;

    public FileDataSource(Path file) {
        this.file = file;
    }

    @Override
    public void open() throws IOException {
        // A bare file name has no parent, so there is no folder to create.
        if (file.getParent() != null) {
            Files.createDirectories(file.getParent());
        }
        writer = new BufferedWriter(Files.newBufferedWriter(file, StandardCharsets.UTF_8));
    }

    @Override
    public Writer getWriter() {
        return writer;
    }

    @Override
    public String getDisplayString() {
        return file.toString();
    }

    @Override
    public void close() throws IOException {
        if (writer != null) {
            writer.close();
        }
    }
}
