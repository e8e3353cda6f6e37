/*
 * Answers Platform queries from the JVM system properties captured by Commons Lang SystemUtils.
 */
package app.platform;

import java.io.File;
import java.time.Instant;
import java.util.Date;

import org.apache.commons.lang3.SystemUtils;

/**
 * Platform backed by system properties read once by SystemUtils.
 */
public class SystemInfo implements Platform {
   @Override
   public String getUserName() {
      // Null if the user.name property could not be read.
      return SystemUtils.USER_NAME;
   }

   @Override
   public File getTempDir() {
      // Made absolute so callers get a full path even when the property is relative.
      return new File(SystemUtils.JAVA_IO_TMPDIR).getAbsoluteFile();
   }

   @Override
   public File getHomeDir() {
      return new File(SystemUtils.USER_HOME).getAbsoluteFile();
   }

   @Override
   public File getUserDataDir() {
      // The data folder sits in the home folder on every system, like the settings folder.
      return getHomeDir();
   }

   @Override
   public boolean isWindows() {
      return SystemUtils.IS_OS_WINDOWS;
   }

   @Override
   public boolean isMac() {
      return SystemUtils.IS_OS_MAC_OSX;
   }

   @Override
   public boolean isLinux() {
      return SystemUtils.IS_OS_LINUX;
   }

   @Override
   public OsType getOsType() {
      // Mac is checked first and the first matching flag wins, so Unknown covers only an
      // unrecognized or unreadable os.name.
      if (isMac()) {
         return OsType.Mac;
      }
      if (isWindows()) {
         return OsType.Windows;
      }
      if (isLinux()) {
         return OsType.Linux;
      }
      return OsType.Unknown;
   }

   @Override
   public Date getCurrentTime() {
      // Each call reads the clock anew.
      return Date.from(Instant.now());
   }
}
