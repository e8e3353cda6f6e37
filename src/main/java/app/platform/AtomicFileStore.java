/*
 * Implements FileSystem with java.nio Files and Commons IO. writeBytesAtomically skips rewriting
 * identical content. Otherwise it writes a temp file, moves the old file aside and then moves the
 * temp file into place, restoring the old file if that last move fails.
 */
package app.platform;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.time.Instant;
import java.util.Arrays;
import java.util.Date;
import java.util.UUID;

import org.apache.commons.io.FileUtils;

public class AtomicFileStore implements FileSystem {
   @Override
   public Path createDirectories(Path path) throws IOException {
      return Files.createDirectories(path);
   }

   @Override
   public boolean exists(File file) {
      return file.exists();
   }

   @Override
   public String readString(File file, Charset charset) throws IOException {
      return FileUtils.readFileToString(file, charset);
   }

   @Override
   public void writeBytesAtomically(File file, byte[] bytes) throws IOException {
      // A random id keeps the temp and backup names from colliding with other writes to the same
      // target.
      var id = UUID.randomUUID();
      var backup = new File(file.getAbsolutePath() + "." + id + ".backup");
      var tmp = new File(file.getAbsolutePath() + "." + id + ".tmp");
      try {
         // Unchanged content only refreshes the modification time
         if (file.exists() && file.length() < 10000000
                 && Arrays.equals(FileUtils.readFileToByteArray(file), bytes)) {
            // Only files under 10,000,000 bytes are compared; larger ones are always rewritten,
            // even when they are identical.
            Files.setLastModifiedTime(file.toPath(), FileTime.from(Instant.now()));
            return;
         }
         // Leftovers with these names are cleared first because moveFile fails when the
         // destination exists.
         FileUtils.deleteQuietly(tmp);
         FileUtils.deleteQuietly(backup);
         FileUtils.writeByteArrayToFile(tmp, bytes);
         if (file.exists()) {
            // The old file is moved aside rather than deleted, so it can be restored if the next
            // move fails.
            FileUtils.moveFile(file, backup);
         }
         try {
            FileUtils.moveFile(tmp, file);
         } catch (IOException e) {
            // Any partial target is removed before the backup is moved back, and then the original
            // error is rethrown.
            FileUtils.deleteQuietly(file);
            FileUtils.moveFile(backup, file);
            throw e;
         }
      } finally {
         // On success this removes the backup; on failure it removes whatever temp file is left.
         FileUtils.deleteQuietly(tmp);
         FileUtils.deleteQuietly(backup);
      }
   }

   @Override
   public Date lastModified(File file) {
      if (file == null) {
         // A null file gives the epoch rather than throwing, and a missing file also gives the
         // epoch because File.lastModified returns 0.
         return Date.from(Instant.EPOCH);
      }
      return new Date(file.lastModified());
   }
}
