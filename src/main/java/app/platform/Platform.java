package app.platform;

import java.io.File;
import java.util.Date;

/**
 * Operating-system facts and the clock behind one interface.
 */
public interface Platform {
   String getUserName();

   File getTempDir();

   File getHomeDir();

   /** The per-user folder the program keeps its data folder in. */
   File getUserDataDir();

   boolean isWindows();

   boolean isMac();

   boolean isLinux();

   OsType getOsType();

   /**
    * Code that asks here takes its time from whatever Platform it is given.
    */
   Date getCurrentTime();
}
