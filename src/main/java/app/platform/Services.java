/*
 * Holds the process-wide Platform, FileSystem and UrlFetcher behind static getters. The static
 * initializer installs the defaults, each setter replaces one service, and initDefaults restores
 * all three.
 */
package app.platform;

public class Services {
   private static Platform platform;
   private static FileSystem fileSystem;
   private static UrlFetcher urlFetcher;

   static {
      initDefaults();
   }

   public static Platform getPlatform() {
      return platform;
   }

   public static FileSystem getFileSystem() {
      return fileSystem;
   }

   public static UrlFetcher getUrlFetcher() {
      return urlFetcher;
   }

   public static void setPlatform(Platform platform) {
      Services.platform = platform;
   }

   public static void setFileSystem(FileSystem fileSystem) {
      Services.fileSystem = fileSystem;
   }

   public static void setUrlFetcher(UrlFetcher urlFetcher) {
      Services.urlFetcher = urlFetcher;
   }

   /**
    * Can also be called later to undo replacements made through the setters.
    */
   public static void initDefaults() {
      platform = new SystemInfo();
      fileSystem = new AtomicFileStore();
      urlFetcher = new DefaultUrlFetcher();
   }
}
