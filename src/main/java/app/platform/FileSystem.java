/*
 * Abstracts the file operations the program needs so Services can swap in another implementation;
 * AtomicFileStore is the default.
 */
package app.platform;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Path;
import java.util.Date;

public interface FileSystem {
   Path createDirectories(Path path) throws IOException;

   boolean exists(File file);

   String readString(File file, Charset charset) throws IOException;

   void writeBytesAtomically(File file, byte[] bytes) throws IOException;

   Date lastModified(File file);
}
